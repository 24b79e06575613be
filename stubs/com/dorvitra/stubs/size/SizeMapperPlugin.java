// Test stand-in for Elasticsearch's mapper-size plugin, which Maven Central does not serve for 7.x:
// registers the _size metadata field so that the test node accepts the mappings the library creates.
package com.dorvitra.stubs.size;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.index.mapper.MetadataFieldMapper;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Node plugin (test classpath only) that registers the {@value SizeFieldMapper#NAME} metadata field
 * mapper. Load it into a test node, e.g. with
 * {@code ElasticsearchClusterRunner.newConfigs().pluginTypes("com.dorvitra.stubs.size.SizeMapperPlugin")}.
 */
public class SizeMapperPlugin extends Plugin implements MapperPlugin {

    @Override
    public Map<String, MetadataFieldMapper.TypeParser> getMetadataMappers() {
        return Collections.singletonMap(SizeFieldMapper.NAME, new SizeFieldMapper.TypeParser());
    }
}
