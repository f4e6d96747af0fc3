/*
 * Tests how AccountResult reads a balance answer: status, res_code and sign, plus one
 * Account_balance for each entry of the account array. JSON that is not an object, an account that
 * is not an array, and entries that are not objects all give status "F" with
 * ErrorCodeResult.PAY_9999 and the fixed res_mes text.
 */
package com.lenovo.lsf.payment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountResultTest {

    @Test
    public void parsesStatusCodeAndEachAccount() {
        AccountResult r = new AccountResult("{\"status\":\"T\",\"res_code\":\"PAY_0000\",\"sign\":\"s\",\"account\":["
                + "{\"balance\":12.5,\"desc\":\"coins\",\"status\":\"T\",\"type\":\"lepay\"},{\"type\":\"gift\"}]}");
        assertEquals("T", r.getStatus());
        assertEquals("PAY_0000", r.getError_code());
        assertEquals("s", r.getSign());
        assertEquals(2, r.getAccount_balance_List().size());
        Account_balance a = r.getAccount_balance_List().get(0);
        assertEquals(12.5, a.getAccount_balance(), 0);
        assertEquals("coins", a.getAccount_des());
        assertEquals("T", a.getAccount_status());
        assertEquals("lepay", a.getAccount_type());
        // The second entry has only a type, so its balance is null rather than 0.
        assertNull(r.getAccount_balance_List().get(1).getAccount_balance());
    }

    @Test
    public void brokenJsonIsASystemError() {
        for (String json : new String[] {"<html>", "{\"status\":\"T\",\"account\":{}}", "{\"account\":[1]}"}) {
            AccountResult r = new AccountResult(json);
            assertEquals("F", r.getStatus());
            assertEquals(ErrorCodeResult.PAY_9999, r.getError_code());
            assertEquals("系统错误", r.getRes_mes());
        }
        // An object with no account key gives an empty list rather than null.
        assertTrue(new AccountResult("{}").getAccount_balance_List().isEmpty());
    }
}
