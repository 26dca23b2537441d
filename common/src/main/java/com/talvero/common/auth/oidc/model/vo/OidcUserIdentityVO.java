/*
 * A user's OIDC identity, made of the configured issuer and the linked subject, or null when
 * unlinked.
 */
package com.talvero.common.auth.oidc.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "用户的统一认证身份")
public record OidcUserIdentityVO(
        @Schema(description = "服务端配置的认证中心 issuer")
        String issuer,
        @Schema(description = "已关联的 sub，未关联时为空")
        String subject
) {
}
