/*
 * Registers a customizer that caps what Jackson's JSON reader accepts, so oversized or overly
 * nested input fails during parsing.
 */
package com.talvero.common.config;

import org.springframework.boot.jackson.autoconfigure.JsonFactoryBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.core.StreamReadConstraints;

/**
 * jackson配置
 */
@Configuration(proxyBeanMethods = false)
public class JsonConfig {

	/**
	 * 限制 Jackson Reader 的输入规模, 拒绝恶意构造的超深/超长 JSON.
	 */
	@Bean
	JsonFactoryBuilderCustomizer jsonReadLimits() {
		// For example, a 3 MB body exceeds the 2 * 1024 * 1024 = 2,097,152 character document
		// limit, and an object nested 33 levels deep exceeds the depth limit of 32.
		return builder -> builder.streamReadConstraints(
				StreamReadConstraints.builder()
						.maxDocumentLength(2 * 1024 * 1024)
						.maxNestingDepth(32)
						.maxTokenCount(100_000)
						.maxNameLength(128)
						.maxStringLength(1024 * 1024)
						.maxNumberLength(128)
						.build());
	}
}
