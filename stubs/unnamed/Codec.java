package unnamed;

/**
 * Stand-in for the payment gateway behind the paid revive, a billing service that cannot be had here.
 * It answers unpaid; only a test's own call to answerPaid may make it answer paid.
 */
public final class Codec {
    private static boolean paid;

    public static boolean check(String url, String text) {
        return paid;
    }

    static void answerPaid(boolean value) {
        paid = value;
    }
}
