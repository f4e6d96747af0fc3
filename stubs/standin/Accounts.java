// Stand-in: the accounts the pay server and the account (USS) server keep, in memory.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    public static class Account {
        public final String name;
        public volatile String password;
        public volatile long balance;
        public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

        Account(String name, String password, long balance) {
            this.name = name;
            this.password = password;
            this.balance = balance;
        }
    }

    private static final Map<String, Account> byName = new ConcurrentHashMap<String, Account>();
    private static final Map<String, Account> byToken = new ConcurrentHashMap<String, Account>();

    public static Account add(String name, String password, long balance) {
        Account a = new Account(name, password, balance);
        byName.put(name, a);
        return a;
    }

    public static Account get(String name) {
        return name == null ? null : byName.get(name);
    }

    /** Checks the password and issues the account's token for realm; null when refused. */
    public static String login(String name, String password, String realm) {
        Account a = get(name);
        if (a == null || password == null || !password.equals(a.password)) {
            return null;
        }
        String token = a.tokens.get(realm);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            a.tokens.put(realm, token);
            byToken.put(token, a);
        }
        return token;
    }

    /** The account a token was issued to, or null. */
    public static Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    public static void logout(Account a) {
        for (String t : a.tokens.values()) {
            byToken.remove(t);
        }
        a.tokens.clear();
    }
}
