/*
 * Finds the pixel size of an uploaded file by handing its stream to the first ImageIO reader that
 * recognizes the format. Content types that are not images, unrecognized formats and I/O errors
 * all give null instead of an exception.
 */
package de.braretix.chat.model

import de.braretix.chat.util.isImageContentType
import java.io.IOException
import javax.imageio.ImageIO
import org.springframework.web.multipart.MultipartFile

data class ImageSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Reads only the image header for the size. Null when the file is no image or its format
         * cannot be read.
         */
        fun getImageSize(file: MultipartFile): ImageSize? {
            if (!file.contentType.isImageContentType()) {
                return null
            }
            return try {
                file.inputStream.use { input ->
                    ImageIO.createImageInputStream(input)?.use { imageInput ->
                        val reader = ImageIO.getImageReaders(imageInput).asSequence().firstOrNull() ?: return null
                        try {
                            reader.input = imageInput
                            // Index 0 is the first image in the file, so a format with several
                            // frames reports the size of the first frame.
                            ImageSize(reader.getWidth(0), reader.getHeight(0))
                        } finally {
                            // Frees the reader's resources even when reading the width or height
                            // throws.
                            reader.dispose()
                        }
                    }
                }
            } catch (e: IOException) {
                null
            }
        }
    }
}
