/*
 * Stand-in for the billing service, which is not part of this project: it takes the order that
 * MainGame.onPay hands it and answers unpaid. Only a test's own call of setPaid makes it answer paid.
 */
package standin;

public class Billing {
	private static boolean paid;
	public static String lastOrder;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static boolean pay(int serverId, int money, String uid, String appSecret) {
		lastOrder = "serverid=" + serverId + ",money=" + money + ",uid=" + uid + ",app_secret=" + appSecret;
		System.out.println("billing: " + lastOrder + (paid ? ": paid" : ": unpaid"));
		return paid;
	}
}
