/*
 * Runs the app's helper classes under Robolectric and pins down what they return: MD5 hex text,
 * two-decimal money text after sums and products, the status taken from a pay result string, the
 * first entries of the bundled province XML as parsed by SAX, finishing screens by class on the
 * screen stack, and the phone and email checks. Each test builds its own inputs and checks the
 * results directly.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;

import com.ph.gzdc.dcph.activity.LoginActivity;
import com.ph.gzdc.dcph.activity.RegisterActivity;
import com.ph.gzdc.dcph.model.ProvinceModel;
import com.ph.gzdc.dcph.service.XmlParserHandler;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.PayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: hashing, money, pay results, the address data, the screen stack, input checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        // Both hashes must be 32 lowercase hex digits. The second one starts with 0, so a
        // formatter that drops leading zeros would fail it.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Util.getMD5("123456"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.getMD5("a"));
    }

    @Test
    public void moneyIsFormattedAndSummedInCents() {
        assertEquals("12.50", MathUtil.changeDouble(12.5));
        // In plain double arithmetic 0.1 + 0.2 is 0.30000000000000004, yet the text must still
        // read 0.30. Likewise the product of 19.9 and 3 sits just off 59.70 as a double and must
        // still print as 59.70.
        assertEquals("0.30", MathUtil.changeDouble(MathUtil.sum(0.1, 0.2)));
        assertEquals("59.70", MathUtil.changeDouble(MathUtil.mul(19.9, 3)));
    }

    @Test
    public void payResultReadsTheStatus() {
        // The status is read from between the braces after resultStatus=, wherever that key stands
        // among the three. A null string gives a null status, not an exception.
        assertEquals("6001", new PayResult("resultStatus={6001};memo={用户取消};result={}").getResultStatus());
        assertEquals("9000", new PayResult("memo={};resultStatus={9000};result={ok}").getResultStatus());
        assertNull(new PayResult(null).getResultStatus());
    }

    @Test
    public void shippedProvinceDataHasCitiesDistrictsAndPostcodes() throws Exception {
        XmlParserHandler handler = new XmlParserHandler();
        // The asset comes from the Robolectric application, so the file the app ships is the one
        // parsed. The handler gathers provinces as SAX events arrive, and getDataList is read only
        // after parse returns.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("province_data.xml")) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        }
        List<ProvinceModel> provinces = handler.getDataList();
        // Provinces keep document order. Index 0 is the first province, and its first city's first
        // district must carry both a name and a postcode.
        assertEquals("北京市", provinces.get(0).getName());
        assertEquals("东城区", provinces.get(0).getCityList().get(0).getDistrictList().get(0).getName());
        assertEquals("100010", provinces.get(0).getCityList().get(0).getDistrictList().get(0).getZipcode());
    }

    @Test
    public void appManagerFinishesEveryScreenOfAClassOnce() {
        Activity login1 = Robolectric.buildActivity(LoginActivity.class).create().get();
        Activity login2 = Robolectric.buildActivity(LoginActivity.class).create().get();
        Activity register = Robolectric.buildActivity(RegisterActivity.class).create().get();
        AppManager.getAppManager().addActivity(login1);
        AppManager.getAppManager().addActivity(login2);
        AppManager.getAppManager().addActivity(register);
        // The second call by class and the call on login1 reach screens that are already
        // finishing. The test needs them to pass without error and to leave the register screen
        // untouched.
        AppManager.getAppManager().finishActivity(LoginActivity.class);
        AppManager.getAppManager().finishActivity(LoginActivity.class);
        AppManager.getAppManager().finishActivity(login1);
        assertTrue(login1.isFinishing() && login2.isFinishing());
        assertFalse(register.isFinishing());
    }

    @Test
    public void phoneAndEmailChecks() {
        assertTrue(CommonUtils.isMobileNum("13800000001"));
        // Ten digits, a leading 2 and null are each refused. Only the 11-digit number that starts
        // with 1 passes.
        assertFalse(CommonUtils.isMobileNum("1380000000"));
        assertFalse(CommonUtils.isMobileNum("23800000001"));
        assertFalse(CommonUtils.isMobileNum(null));
        assertTrue(CommonUtils.isEmail("a.b@shop.example.com"));
        // An address whose domain part has no dot is refused.
        assertFalse(CommonUtils.isEmail("a.b@shop"));
    }
}
