package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBFConfig;

import java.util.EnumSet;
import java.util.Set;

/**
 * Wire version numbers come from declaration order (ordinal + 1), so new versions must be appended
 * at the end and existing ones never reordered or removed.
 */
public enum ProtocolVersion {
    /**
     * The first version.
     *
     * <p>{@link #fieldTypes} is empty.</p>
     */
    V1(new V1IBFConfig(), new V1TripleEncoding(false), new V1IBFSerializer(), EnumSet.noneOf(
            FieldTypes.class)),
    /**
     * V1 but with asset hashes.
     */
    V2(new V1IBFConfig(), new V1TripleEncoding(true), new V1IBFSerializer(), EnumSet.of(FieldTypes.ASSET_HASH)),
    /**
     * V2 but with the {@link V3IBFSerializer}.
     */
    V3(new V1IBFConfig(), new V1TripleEncoding(true), new V3IBFSerializer(), EnumSet.of(FieldTypes.ASSET_HASH)),
    /**
     * V3 but with the {@link V4IBFConfig}.
     */
    V4(new V4IBFConfig(), new V1TripleEncoding(true), new V3IBFSerializer(), EnumSet
            .of(FieldTypes.ASSET_HASH)),
    /**
     * V4 but with {@link FieldTypes#VIDEO}.
     */
    V5(new V4IBFConfig(), new V1TripleEncoding(true), new V3IBFSerializer(), EnumSet
            .of(FieldTypes.ASSET_HASH, FieldTypes.VIDEO)),
    /**
     * V5 but with the album type as part of the folder timestamp triples.
     */
    V6(new V4IBFConfig(), new V1TripleEncoding(true), new V3IBFSerializer(), EnumSet
            .of(FieldTypes.ASSET_HASH, FieldTypes.VIDEO, FieldTypes.ALBUM_TYPE)),
    /**
     * V6 but with album creation date, photo upload date, photo creation date and photo mime type.
     */
    V7(new V4IBFConfig(), new V1TripleEncoding(true), new V3IBFSerializer(), EnumSet
            .of(FieldTypes.ASSET_HASH, FieldTypes.VIDEO, FieldTypes.ALBUM_TYPE, FieldTypes.ALBUM_CREATE_DATE,
                    FieldTypes.PHOTO_UPLOAD_DATE, FieldTypes.PHOTO_CREATION_DATE, FieldTypes.PHOTO_MIME_TYPE));

    private static final ProtocolVersion[] VERSIONS = ProtocolVersion.values();

    public final IBFConfig IBF_CONFIG;
    public final TripleEncoding TRIPLE_ENCODING;
    public final IBFSerializer IBF_SERIALIZER;
    /**
     * The same EnumSet instance is shared by every user of the constant. Modifying it would change
     * that version for all encoders and decoders.
     */
    public final Set<FieldTypes> fieldTypes;

    ProtocolVersion(final IBFConfig ibfConfig, final TripleEncoding tripleEncoding,
                    final IBFSerializer ibfSerializer, final Set<FieldTypes> fieldTypes) {
        this.IBF_CONFIG = ibfConfig;
        this.TRIPLE_ENCODING = tripleEncoding;
        this.IBF_SERIALIZER = ibfSerializer;
        this.fieldTypes = fieldTypes;
    }

    public int getVersionNumber() {
        // For example, V1 returns 1 and V7 returns 7.
        return this.ordinal() + 1;
    }

    /**
     * Encoders check these with contains(). For example, SyncFolder writes the album type byte
     * only when ALBUM_TYPE is present, and the creation date triple only when ALBUM_CREATE_DATE is
     * present.
     */
    public enum FieldTypes {
        ASSET_HASH,

        VIDEO,

        // Add album type to the folder timestamp triple.
        ALBUM_TYPE,

        // Add a new triple with the folder creation date
        ALBUM_CREATE_DATE,

        PHOTO_UPLOAD_DATE,

        PHOTO_CREATION_DATE,

        PHOTO_MIME_TYPE
    }
}
