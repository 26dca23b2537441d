/*
 * Resolves the local storage root once at startup: a relative setting, uploads by default, is
 * resolved against the working directory and normalized, and the directory tree is created.
 */
package com.talvero.common.support.file.service.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * 本地文件存储；storage.type 为 local 或未配置时生效
 */
@Service
@ConditionalOnProperty(value = "storage.type", havingValue = "local", matchIfMissing = true)
public class LocalFileServiceImpl {

    /**
     * 存储根目录（绝对、规范化路径），不存在时创建
     */
    @Getter
    private final Path root;

    public LocalFileServiceImpl(@Value("${storage.local.root:uploads}") String root) {
        this.root = Path.of(root).toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.root);
        } catch (IOException e) {
            // A failure to create the directory aborts bean creation, so the application does not
            // start without its storage root.
            throw new UncheckedIOException(e);
        }
    }
}
