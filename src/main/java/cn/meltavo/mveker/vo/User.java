package cn.meltavo.mveker.vo;

/**
 * The logged-in user (a guest too) as ShareDataLocal stores it: uteid is the user's id in this app,
 * userid the account id (0 means logged out).
 */
public class User {
	/**
	 * A plain holder: unlike the beans, it neither parcels nor reads server data.
	 */
	public long uteid;
	public long userid;
	public String username;
	public String nickname;
	public String mobile;
	public String iconuri;
	public String email;
}
