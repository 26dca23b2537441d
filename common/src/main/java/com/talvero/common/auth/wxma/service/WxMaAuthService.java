/*
 * Drives three mini-program login flows. silentLogin goes through the AuthenticationManager, and
 * so through WxMaAuthenticationProvider, and turns an unbound openid into a needBindPhone response
 * instead of an error. phoneLogin and bindPhone resolve the WeChat session themselves and obtain a
 * phone number, either from WeChat or by checking an SMS code held in Redis. They then find or
 * create the phone user, bind the openid to it and issue tokens. Every successful path creates a
 * TokenPair through SessionService and puts the authentication into the SecurityContext of the
 * current thread.
 */
package com.talvero.common.auth.wxma.service;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.auth.wxma.config.WxMaProperties;
import com.talvero.common.auth.wxma.exception.PhoneNotBoundException;
import com.talvero.common.auth.wxma.model.vo.WxMaLoginVO;
import com.talvero.common.auth.wxma.token.WxMaAuthenticationToken;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.SessionService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class WxMaAuthService {

    private final WxMaService wxMaService;
    private final WxMaProperties wxMaProperties;
    private final AuthenticationManager authenticationManager;
    private final SessionService sessionService;
    private final IdentityPort userIdentityService;
    // 用于获取短信验证码
    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * 静默登录（wx.login → 微信认证，无需手机号）
     * 检查用户是否已绑定手机号，返回绑定状态供前端判断
     *
     * @param code 微信登录凭证
     * @return 绑定状态信息
     */
    public WxMaLoginVO silentLogin(String code) {
        // Wraps the code as an unauthenticated token, and the manager selects
        // WxMaAuthenticationProvider through its supports check.
        WxMaAuthenticationToken token = new WxMaAuthenticationToken(code);

        // Only PhoneNotBoundException is caught, so DisabledException and the
        // IllegalArgumentException for a blank code or WeChat error propagate to the caller.
        try {
            // jsCode2Session → 查询已绑定用户 → 生成 Token
            Authentication authentication = authenticationManager.authenticate(token);
            // Tokens are created before the context is set, so a failure in session creation
            // leaves the SecurityContext unchanged.
            TokenPair authToken = sessionService.create(authentication);
            SecurityContextHolder.getContext().setAuthentication(authentication);

            // Both flags are false here because reaching this point means the openid already maps
            // to an enabled user.
            return WxMaLoginVO.builder()
                    .isNewUser(false)
                    .needBindPhone(false)
                    .accessToken(authToken.accessToken())
                    .refreshToken(authToken.refreshToken())
                    .tokenType(authToken.tokenType())
                    .expiresIn(authToken.expiresIn())
                    .build();
        } catch (PhoneNotBoundException e) {
            // 静默登录"检查"阶段：未绑定手机号的用户属于正常流程（需要引导绑定），
            // 此异常以返回值形式传递给前端，而非 HTTP 异常，不需要打印栈
            return WxMaLoginVO.builder()
                    .isNewUser(true)
                    .needBindPhone(true)
                    .build();
        }
    }

    /**
     * 手机号登录（wx.login + 手机号按钮 → 手机号认证）
     * 串行处理：先获取微信会话，再通过微信解析手机号，最后原子化绑定
     *
     * @param loginCode 微信登录凭证
     * @param phoneCode 手机号授权码
     * @return 认证 Token
     */
    @Transactional(rollbackFor = Exception.class)
    public TokenPair phoneLogin(String loginCode, String phoneCode) {
        // 第一段：微信网络调用
        WxMaJscode2SessionResult session = resolveSession(loginCode);
        // Both WeChat calls happen before any identity write, so a bad loginCode or phoneCode
        // fails before the user lookup or creation.
        String phone = resolvePhoneNumber(phoneCode);

        // 第二段：原子化绑定 OpenID ↔ 手机号
        String userId = userIdentityService.getOrCreatePhoneUser(phone);
        // This runs inside the transaction opened for phoneLogin, and rollbackFor =
        // Exception.class makes checked exceptions roll it back as well as unchecked ones.
        bindWechatOpenid(userId, session);

        // 第三段：生成 Token + SecurityContext
        return generateAuthToken(userId);
    }

    /**
     * 绑定手机号（手机号 + SMS 验证码）
     * 串行校验：先获取微信会话，再校验手机号+SMS验证码匹配性，最后原子化绑定
     *
     * @param loginCode 微信登录凭证
     * @param phone     手机号
     * @param smsCode   SMS 验证码
     * @return 认证 Token
     */
    @Transactional(rollbackFor = Exception.class)
    public TokenPair bindPhone(String loginCode, String phone, String smsCode) {
        // 第一段：微信网络调用
        WxMaJscode2SessionResult session = resolveSession(loginCode);

        // 第二段：校验手机号+SMS验证码匹配性
        validateSmsCode(phone, smsCode);

        // 第三段：原子化绑定 OpenID ↔ 手机号
        String userId = userIdentityService.getOrCreatePhoneUser(phone);
        // The SMS check above comes first, so a wrong or reused code stops the flow before any
        // user is looked up, created or bound.
        bindWechatOpenid(userId, session);

        log.info("微信小程序绑定手机号成功：userId={}", userId);

        // 第四段：生成 Token + SecurityContext
        return generateAuthToken(userId);
    }

    // ========== 私有方法 ==========

    /**
     * 获取微信会话信息（网络调用）
     */
    private WxMaJscode2SessionResult resolveSession(String loginCode) {
        try {
            // Any exception, not only WxErrorException, becomes an IllegalArgumentException with a
            // retry message, and the original is kept only in the log.
            return wxMaService.jsCode2SessionInfo(loginCode);
        } catch (Exception e) {
            log.error("获取微信会话信息失败", e);
            throw new IllegalArgumentException("微信登录失败，请重试");
        }
    }

    /**
     * 通过微信 API 解析手机号（网络调用）
     */
    private String resolvePhoneNumber(String phoneCode) {
        try {
            // Failures are wrapped the same way as in resolveSession, so callers see one exception
            // type for either WeChat call.
            WxMaPhoneNumberInfo phoneInfo = wxMaService.getUserService().getPhoneNumber(phoneCode);
            return phoneInfo.getPhoneNumber();
        } catch (Exception e) {
            log.error("获取微信手机号失败", e);
            throw new IllegalArgumentException("获取手机号失败，请重试");
        }
    }

    /**
     * 绑定微信 OpenID 到用户（写操作，需在事务内执行）
     */
    private void bindWechatOpenid(String userId, WxMaJscode2SessionResult session) {
        // Writes the provider and openid identity for the user, then records a login on the same
        // pair, using the configured provider that WxMaAuthenticationProvider also reads for its
        // lookup.
        userIdentityService.bindIdentity(
                userId,
                wxMaProperties.getProvider(),
                session.getOpenid());
        userIdentityService.markLogin(wxMaProperties.getProvider(), session.getOpenid());
    }

    /**
     * 校验 SMS 验证码（手机号与验证码匹配性）
     *
     * <p>注意：原子化取出并删除，禁止"先 get 后 delete"——并发下会导致验证码被重复使用。</p>
     */
    private void validateSmsCode(String phone, String smsCode) {
        // A blank phone or code fails here, because hutool Assert.isTrue throws
        // IllegalArgumentException, and Redis is never touched.
        Assert.isTrue(StrUtil.isNotBlank(phone) && StrUtil.isNotBlank(smsCode),
                "手机号和验证码不能为空");
        // getAndDelete 保证原子性：返回旧值的同时删除 key，仅第一个请求能拿到有效值
        String cacheKey = StrUtil.format("captcha:sms_login:{}", phone);
        // A missing or expired key yields null, which never equals the non-blank smsCode. The key
        // is removed even on a wrong guess, so each stored code allows a single attempt.
        Object cacheCode = redisTemplate.opsForValue().getAndDelete(cacheKey);
        if (!smsCode.equals(cacheCode)) {
            throw new IllegalArgumentException("验证码错误");
        }
    }

    /**
     * 生成认证 Token 并设置 SecurityContext
     */
    private TokenPair generateAuthToken(String userId) {
        // Reloads the user by id, so the token is built from the stored user record rather than
        // from the WeChat session data.
        SecurityUser securityUser = userIdentityService.getAuthInfoByUserId(userId);
        SecurityUserDetails userDetails = new SecurityUserDetails(securityUser);
        // The authentication is built directly instead of going through the AuthenticationManager.
        // The three-argument constructor marks it authenticated, with null credentials and the
        // user's authorities.
        Authentication authentication = new UsernamePasswordAuthenticationToken(
                userDetails, null, userDetails.getAuthorities());
        TokenPair authToken = sessionService.create(authentication);
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authToken;
    }
}
