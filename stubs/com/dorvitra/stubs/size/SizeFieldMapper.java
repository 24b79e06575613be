// Test stand-in for Elasticsearch's mapper-size plugin, which Maven Central does not serve for 7.x:
// the _size metadata field mapper, indexing each document's source length in bytes as an integer.
package com.dorvitra.stubs.size;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.index.mapper.ContentPath;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.mapper.MetadataFieldMapper;
import org.elasticsearch.index.mapper.NumberFieldMapper.NumberFieldType;
import org.elasticsearch.index.mapper.NumberFieldMapper.NumberType;
import org.elasticsearch.index.mapper.ParseContext;

/**
 * Metadata field mapper for {@code _size}. Its only mapping parameter is {@code enabled} (boolean,
 * default {@code false}). When enabled, every indexed document gets its source length in bytes as an
 * indexed integer with doc values, so {@code _size} answers term/range queries, sorts and aggregations.
 * When disabled it adds nothing. The field type is the same either way, so turning {@code _size} on in
 * an existing index via put-mapping merges cleanly; a later mapping that omits {@code _size} keeps the
 * current setting, because Elasticsearch starts from the existing mapper in that case.
 */
public class SizeFieldMapper extends MetadataFieldMapper {

    /** Field and mapping key name. */
    public static final String NAME = "_size";

    private static final String ENABLED = "enabled";

    private boolean enabled;

    private SizeFieldMapper(MappedFieldType fieldType, boolean enabled, Settings indexSettings) {
        super(NAME, fieldType, defaultFieldType(), indexSettings);
        this.enabled = enabled;
    }

    /** An integer field type named {@code _size}, indexed as points, with doc values, not stored. */
    private static MappedFieldType defaultFieldType() {
        NumberFieldType fieldType = new NumberFieldType(NumberType.INTEGER);
        fieldType.setName(NAME);
        fieldType.setIndexOptions(IndexOptions.DOCS);
        fieldType.setHasDocValues(true);
        fieldType.setStored(false);
        return fieldType;
    }

    /** Whether the mapping has {@code _size} enabled. */
    public boolean enabled() {
        return enabled;
    }

    @Override
    public void preParse(ParseContext context) {
        // nothing to do before the document; the size is added in postParse
    }

    @Override
    public void postParse(ParseContext context) throws IOException {
        if (enabled) {
            super.parse(context); // FieldMapper.parse -> parseCreateField, then adds to context.doc()
        }
    }

    @Override
    public void parse(ParseContext context) {
        // never filled from the document body
    }

    @Override
    protected void parseCreateField(ParseContext context, List<IndexableField> fields) {
        if (!enabled) {
            return;
        }
        int size = context.sourceToParse().source().length();
        fields.addAll(NumberType.INTEGER.createFields(fieldType().name(), size,
                fieldType().indexOptions() != IndexOptions.NONE, fieldType().hasDocValues(), fieldType().stored()));
    }

    @Override
    protected void doMerge(Mapper mergeWith) {
        super.doMerge(mergeWith);
        this.enabled = ((SizeFieldMapper) mergeWith).enabled;
    }

    @Override
    protected String contentType() {
        return NAME;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        boolean includeDefaults = params.paramAsBoolean("include_defaults", false);
        if (!enabled && !includeDefaults) {
            return builder;
        }
        return builder.startObject(NAME).field(ENABLED, enabled).endObject();
    }

    /** Builds a {@link SizeFieldMapper} from a parsed {@code _size} mapping. */
    public static class Builder extends MetadataFieldMapper.Builder<Builder, SizeFieldMapper> {

        private boolean enabled;

        Builder() {
            super(NAME, defaultFieldType(), defaultFieldType());
            builder = this;
        }

        Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public SizeFieldMapper build(BuilderContext context) {
            setupFieldType(context);
            return new SizeFieldMapper(fieldType, enabled, context.indexSettings());
        }
    }

    /** Parses {@code "_size": {"enabled": true|false}}; the default mapper is disabled. */
    public static class TypeParser implements MetadataFieldMapper.TypeParser {

        @Override
        public MetadataFieldMapper.Builder<?, ?> parse(String name, Map<String, Object> node,
                ParserContext parserContext) throws MapperParsingException {
            Builder builder = new Builder();
            for (Iterator<Map.Entry<String, Object>> it = node.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Object> entry = it.next();
                if (ENABLED.equals(entry.getKey())) {
                    builder.enabled(XContentMapValues.nodeBooleanValue(entry.getValue(), name + "." + ENABLED));
                    it.remove();
                }
            }
            return builder;
        }

        @Override
        public MetadataFieldMapper getDefault(MappedFieldType fieldType, ParserContext parserContext) {
            // built like a parsed mapping so both field types match exactly (merge compares them)
            Settings indexSettings = parserContext.mapperService().getIndexSettings().getSettings();
            return new Builder().build(new BuilderContext(indexSettings, new ContentPath(1)));
        }
    }
}
