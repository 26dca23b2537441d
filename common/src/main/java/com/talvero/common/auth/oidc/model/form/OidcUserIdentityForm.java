/*
 * Request body holding the binding credential for a user's OIDC identity: non-blank, at most 128
 * characters, excluded from toString.
 */
package com.talvero.common.auth.oidc.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.ToString;

@Data
@Schema(description = "用户的统一认证身份设置")
public class OidcUserIdentityForm {
    @Schema(description = "统一认证绑定凭据")
    @NotBlank(message = "请先验证统一认证身份")
    @Size(max = 128, message = "身份凭据长度不合法")
    @ToString.Exclude
    private String ticket;
}
