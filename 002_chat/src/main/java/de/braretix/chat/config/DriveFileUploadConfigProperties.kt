package de.braretix.chat.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.util.unit.DataSize

@ConfigurationProperties("just.drive.upload")
/**
 * Properties for the configuration of file upload.
 */
public class DriveFileUploadConfigProperties(
    /**
     * The upload maximum file size.
     */
    public val uploadMaxFileSize: DataSize = DataSize.ofMegabytes(250)
)
