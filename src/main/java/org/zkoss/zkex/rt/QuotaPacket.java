/*
 * Defines one quota group's packet, which the client looks up by its group id in the map given to
 * init. validate and getScript both get every data string that peers reported for that group, and
 * their non-null results go into the web app's preferences. The constants are text values produced
 * when the interface is initialized.
 */
package org.zkoss.zkex.rt;

import java.util.Map;

import org.zkoss.zkex.util.ObfuscatedString;

public interface QuotaPacket {
	/**
	 * Each constant is computed once, when the interface is initialized, by turning its long array
	 * into a string; interface fields are implicitly public, static and final.
	 */
	final public static String UID = new ObfuscatedString(new long[] { 4100935395921196000L, 4647640587570202326L })
			.toString();
	final public static String CID = new ObfuscatedString(new long[] { 6413260617209681081L, -2452872168101697063L })
			.toString();
	final public static String INIT_DATE = new ObfuscatedString(
			new long[] { 7022447063543050085L, -4731856592902827657L }).toString();
	final public static String INIT_VERSION = new ObfuscatedString(
			new long[] { 6952304629337852636L, 6569437737885407968L }).toString();
	final public static String CURRENT_USING_DATE = new ObfuscatedString(
			new long[] { 7293621382032408135L, 8882622221421025405L }).toString();
	final public static String CURRENT_USING_VERSION = new ObfuscatedString(
			new long[] { 3716527240741542068L, 1881281326019996175L }).toString();
	final public static String MAX_NUMBER_CONCURRENT_SERVERS_TODAY = new ObfuscatedString(
			new long[] { -325389727475218090L, -1442925476878298625L }).toString();
	final public static String MAX_NUMBER_CONCURRENT_SERVERS_LAST_TIME = new ObfuscatedString(
			new long[] { -6952588451701058517L, 1378712369177239386L }).toString();
	final public static String NUMBER_AU_TODAY = new ObfuscatedString(
			new long[] { -3835667586756083186L, 573416887678641932L }).toString();
	final public static String NUMBER_AU_LAST_TIME = new ObfuscatedString(
			new long[] { 6701550223940028868L, 6230482613624372280L }).toString();
	final public static String DATE_USING_LAST_TIME = new ObfuscatedString(
			new long[] { -8298899900443492671L, -8856966361550420003L }).toString();
	final public static String NUMBER_USING_TODAY = new ObfuscatedString(
			new long[] { -2825405299487081517L, -8838611440467894255L }).toString();
	final public static String NUMBER_USING_LAST_TIME = new ObfuscatedString(
			new long[] { 2584089022308942672L, -530397194530807004L }).toString();
	final public static String NUMBER_DAYS_USING = new ObfuscatedString(
			new long[] { 7931717448392753102L, -592803684235442008L }).toString();
	final public static String CONCURRENT_ROOMMATE = new ObfuscatedString(
			new long[] { -5466550775355878985L, -6516627348934135410L }).toString();

	/**
	 * These two command strings are built the same way, each from three longs.
	 */
	final public static String MAC_COMMAND_BATCH = new ObfuscatedString(
			new long[] { 6496398103696713461L, 6928815208744438770L, 3823955424181650186L }).toString();
	final public static String MAC_COMMAND_BASH = new ObfuscatedString(
			new long[] { 769527873140420825L, -725172896716264650L, -6214447751647547559L }).toString();

	void init(Map<String, String> quotaAttrs);

	String getGroupId();

	String getRemoteData();

	void setNetworkPrefix(String nwTag);

	/**
	 * The data strings come from a HashMap's values, so their order is not guaranteed; returning
	 * null adds no message, and any other text is followed by a newline.
	 */
	String validate(String... packDatas);

	/**
	 * Scripts from all matching packets are joined with no separator, so each must end itself
	 * properly; null adds nothing.
	 */
	String getScript(String... packDatas);

	String getUid();

}
