package com.talvero.common.web.config;

import com.talvero.common.support.file.service.impl.LocalFileServiceImpl;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 本地文件存储的静态资源映射；{@code storage.type} 不为 {@code local} 时不生效。
 */
@Configuration(proxyBeanMethods = false)
@RequiredArgsConstructor
@ConditionalOnProperty(value = "storage.type", havingValue = "local", matchIfMissing = true)
public class StorageResourceConfig implements WebMvcConfigurer {

	private final LocalFileServiceImpl files;

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		String location = files.getRoot().toUri().toString();
		// Spring treats a resource location as a directory only if it ends with a slash; without
		// one, a request for /uploads/a.png would resolve beside the root rather than inside it.
		if (!location.endsWith("/")) {
			location = location + "/";
		}
		registry.addResourceHandler("/uploads/**").addResourceLocations(location);
	}

}
