/*
 * Stand-in for the discontinued ad SDK's banner size, which no registry here serves. It serves
 * no ads.
 */
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize();
}
