/*
 * Request body holding the one-time ticket to redeem, which must be non-blank and is left out of
 * toString.
 */
package com.talvero.common.auth.oidc.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;

@Data
@Schema(description = "统一认证票据兑换请求")
public class OidcTicketExchangeForm {
    @Schema(description = "一次性交接票据")
    @NotBlank(message = "票据不能为空")
    @ToString.Exclude
    private String ticket;
}
