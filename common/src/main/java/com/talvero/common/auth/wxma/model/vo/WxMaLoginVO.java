/*
 * Response body for mini-program login, assembled with the Lombok builder; the four token fields
 * are filled together, and are left absent while a phone number still has to be bound.
 */
package com.talvero.common.auth.wxma.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;

/**
 * 小程序登录结果；未绑定手机号时不含令牌
 */
@Data
@Builder
@Schema(description = "小程序登录结果")
public class WxMaLoginVO {

    @Schema(description = "是否新用户")
    private Boolean isNewUser;

    @Schema(description = "是否需要绑定手机号")
    private Boolean needBindPhone;

    @Schema(description = "访问令牌")
    private String accessToken;

    @Schema(description = "刷新令牌")
    private String refreshToken;

    @Schema(description = "令牌类型")
    private String tokenType;

    @Schema(description = "访问令牌有效期（秒）")
    private Long expiresIn;
}
