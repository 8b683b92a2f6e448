package dev.britetec.framework.gradle.documentation;

import dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1.KlokDocEncodingType;

/**
 * Single mapping point between the plugin-side {@link PayloadFile#encoding()} discriminator and the
 * data-model-generated {@link KlokDocEncodingType} emitted in the v1 payload. The plugin keeps the
 * discriminator as a plain string; this is the only place that touches the generated enum.
 * Unknown labels fall back to {@link KlokDocEncodingType#NONE}.
 */
final class EncodingMapper {

    private EncodingMapper() {
    }

    /**
     * Labels match exactly and case-sensitively; null, "base64" or any unknown label maps to NONE.
     */
    static KlokDocEncodingType toDatamodel(String encoding) {
        if ("BASE64".equals(encoding)) {
            return KlokDocEncodingType.BASE64;
        }
        if ("GZIP_BASE64".equals(encoding)) {
            return KlokDocEncodingType.GZIP_BASE64;
        }
        return KlokDocEncodingType.NONE;
    }
}
