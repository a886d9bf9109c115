/*
 * Stand-in for the discontinued ad SDK's ad request, which no registry here serves. It serves
 * no ads.
 */
package com.google.ads;

public class AdRequest
{
}
