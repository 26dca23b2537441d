/*
 * Checks the captcha, SMS and WeChat mini-program logins against the running context, reading each
 * generated code from Redis as a person would read the image or the SMS. The captcha test goes
 * over HTTP and looks at result codes; the SMS and WeChat tests call the services directly and
 * check tokens, session principals and exceptions. Every WeChat test starts from a fresh random
 * login code.
 */
package com.talvero.example;

import cn.binarywang.wx.miniapp.api.WxMaService;

import com.talvero.common.auth.password.service.CaptchaService;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.auth.sms.exception.SmsCaptchaException;
import com.talvero.common.auth.sms.service.SmsAuthService;
import com.talvero.common.auth.wxma.config.WxMaProperties;
import com.talvero.common.auth.wxma.model.vo.WxMaLoginVO;
import com.talvero.common.auth.wxma.service.WxMaAuthService;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.token.SecureTokenGenerator;

import java.net.http.HttpResponse;

import me.chanjar.weixin.common.error.WxErrorException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Jobs 2 (captcha), 3 (SMS login) and 4 to 6 (WeChat logins through WxJava and the loopback stand-in).
 */
class LoginJobsTest extends ExampleTestSupport {

    @Autowired
    CaptchaService captchaService;
    @Autowired
    SmsAuthService smsAuthService;
    @Autowired
    WxMaAuthService wxMaAuthService;
    @Autowired
    WxMaProperties wxMaProperties;
    @Autowired
    IdentityPort identities;
    @Autowired
    StringRedisTemplate redis;
    @Autowired
    WxMaService wxMaService;

    @AfterEach
    void clearContext() {
        // Clears any authentication a service call left on the test thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * The code a person reads: the captcha image's text, or the SMS the gateway delivered.
     */
    private String stored(String key) {
        // Values come back JSON-quoted, so the quotes are stripped; a missing key makes this
        // throw.
        return redis.opsForValue().get(key).replace("\"", "");
    }

    @Test
    void captchaPassesOnceAndStopsTheLoginOtherwise() throws Exception {
        CaptchaService.Captcha captcha = captchaService.generate();
        assertThat(captcha.captchaBase64()).startsWith("data:image/png;base64,");
        // The captcha text is stored under a digest of its key, so the test digests the key the
        // same way to find it.
        String code = stored("captcha:login:" + SecureTokenGenerator.digest(captcha.captchaKey()));
        String login = "/api/v1/auth/login?captchaKey=" + captcha.captchaKey() + "&captchaCode=";

        // A lower-cased answer must still pass. Only the 400 refusal is ruled out, because the
        // login carries no credentials.
        var passed = post(login + code.toLowerCase(), null);
        assertThat(passed.statusCode()).isNotEqualTo(400);
        // Reusing the correct code is refused, so a captcha is spent on its first use; a login
        // with no captcha at all gets the same code.
        for (var refused : new HttpResponse[] {post(login + code, null), post("/api/v1/auth/login", null)}) {
            assertThat(refused.statusCode()).isEqualTo(400);
            assertThat(code(refused)).isEqualTo("A0240");
        }
    }

    @Test
    void smsCodeLogsInOnce() {
        smsAuthService.sendSmsCode("13800138000");
        String code = stored("captcha:sms_login:13800138000");

        // Uses a wrong code that is certain to differ from the stored one. A new code is sent
        // afterwards, so the success below doesn't depend on whether a failed attempt spends the
        // old one.
        assertThatThrownBy(() -> smsAuthService.loginBySms("13800138000", "000000".equals(code) ? "111111" : "000000"))
                .isInstanceOf(SmsCaptchaException.class);
        smsAuthService.sendSmsCode("13800138000");
        String fresh = stored("captcha:sms_login:13800138000");
        assertThat(smsAuthService.loginBySms("13800138000", fresh).accessToken()).isNotBlank();
        // A code that logged in once cannot log in again.
        assertThatThrownBy(() -> smsAuthService.loginBySms("13800138000", fresh)).isInstanceOf(SmsCaptchaException.class);
    }

    @Test
    void smsLoginRejectsUnknownAndDisabledUsersAndFailedSends() {
        smsAuthService.sendSmsCode("13600136000");
        String unknown = stored("captcha:sms_login:13600136000");
        // No seeded user has this number, and SMS login refuses it rather than creating a user.
        assertThatThrownBy(() -> smsAuthService.loginBySms("13600136000", unknown)).isInstanceOf(AuthenticationException.class);
        smsAuthService.sendSmsCode("13900139000");
        String frozen = stored("captcha:sms_login:13900139000");
        // The disabled seed user can receive a code but is refused at login; a malformed number
        // fails at send time.
        assertThatThrownBy(() -> smsAuthService.loginBySms("13900139000", frozen)).isInstanceOf(DisabledException.class);
        assertThatThrownBy(() -> smsAuthService.sendSmsCode("12345")).isInstanceOf(BusinessException.class);
    }

    @Test
    void wechatPhoneLoginBindsTheOpenidForTheNextSilentLogin() {
        String loginCode = "wx-" + SecureTokenGenerator.generate();
        WxMaLoginVO unbound = wxMaAuthService.silentLogin(loginCode);
        assertThat(unbound.getNeedBindPhone()).isTrue();
        assertThat(unbound.getIsNewUser()).isTrue();
        assertThat(unbound.getAccessToken()).isNull();

        assertThat(wxMaAuthService.phoneLogin(loginCode, "phone-13500135000").accessToken()).isNotBlank();

        // Phone login bound this code's openid, so the repeat silent login no longer asks for a
        // phone.
        WxMaLoginVO bound = wxMaAuthService.silentLogin(loginCode);
        assertThat(bound.getNeedBindPhone()).isFalse();
        // getOrCreatePhoneUser finds the existing user here, so this checks that the session
        // belongs to the phone's user.
        assertThat(sessionService.authenticate(bound.getAccessToken()).principal().userId())
                .isEqualTo(identities.getOrCreatePhoneUser("13500135000"));
    }

    @Test
    void wechatBindPhoneNeedsTheRightSmsCode() {
        String loginCode = "wx-" + SecureTokenGenerator.generate();
        smsAuthService.sendSmsCode("13700137000");
        assertThatThrownBy(() -> wxMaAuthService.bindPhone(loginCode, "13700137000", "bad"))
                .hasMessage("验证码错误");
        // The failed bind left the openid unbound.
        assertThat(wxMaAuthService.silentLogin(loginCode).getNeedBindPhone()).isTrue();

        smsAuthService.sendSmsCode("13700137000");
        var tokens = wxMaAuthService.bindPhone(loginCode, "13700137000", stored("captcha:sms_login:13700137000"));
        // The phone belongs to seeded user 3, so binding attaches to that user instead of creating
        // one.
        assertThat(sessionService.authenticate(tokens.accessToken()).principal().userId()).isEqualTo("3");
        assertThat(wxMaAuthService.silentLogin(loginCode).getAccessToken()).isNotBlank();
    }

    @Test
    void wechatSilentLoginRejectsADisabledUser() throws WxErrorException {
        String loginCode = "wx-" + SecureTokenGenerator.generate();
        wxMaAuthService.silentLogin(loginCode);
        String openid = wxMaAuthServiceOpenid(loginCode);
        // Binding the openid to disabled user 4 makes the next silent login find that user and
        // refuse it.
        identities.bindIdentity("4", wxMaProperties.getProvider(), openid);
        assertThatThrownBy(() -> wxMaAuthService.silentLogin(loginCode)).isInstanceOf(DisabledException.class);
    }

    private String wxMaAuthServiceOpenid(String loginCode) throws WxErrorException {
        return wxMaService.jsCode2SessionInfo(loginCode).getOpenid();
    }
}
