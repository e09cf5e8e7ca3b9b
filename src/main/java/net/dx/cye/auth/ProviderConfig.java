/*
 * Constants naming the content provider's authority, its name and its version, shared by the auth
 * classes.
 */
package net.dx.cye.auth;

public interface ProviderConfig {

	public static final String providerAuthority = "net.cye.captiveportal.authoity_contentprovider";
	public static final String authorityName = "Authoity";
	public static final int providerVersion = 1;
	
}
