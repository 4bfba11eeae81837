/*
 * Supplies two Spring beans that control how configuration values are read. The resolver bean
 * makes any property value prefixed with ENC@ go through YamlConf.decrypt before use, while other
 * values pass through unchanged. The placeholder configurer loads two YAML files from the conf.dir
 * directory and exposes their keys for ${...} placeholder resolution.
 */
package com.ixremex;

import com.ixremex.monitor.bm.YamlConf;
import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;

@Configuration
@EnableEncryptableProperties
public class ApplicationConfig {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationConfig.class);

    /**
     * The bean name matches the one the jasypt-spring-boot library looks for by default, which
     * makes this resolver the one it uses for property values.
     */
    @Bean(name = "encryptablePropertyResolver")
    public com.ulisesbocchio.jasyptspringboot.EncryptablePropertyResolver encryptablePropertyResolver() {

        com.ulisesbocchio.jasyptspringboot.EncryptablePropertyResolver encryptablePropertyResolver =
                new com.ulisesbocchio.jasyptspringboot.EncryptablePropertyResolver() {
            @Override
            public String resolvePropertyValue(String value) {
                // Null and unprefixed values are returned as given; for example ENC@abc drops its
                // four-character prefix and decrypt receives abc.
                if (null != value &&
                        value.startsWith("ENC@")) {
                    value = value.substring(4, value.length());
                    value = YamlConf.decrypt(value);
                }

                return value;
            }

        };
        return encryptablePropertyResolver;
    }

    /**
     * Declared static so Spring can create this post-processor before the configuration class
     * itself is instantiated.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer properties() {
        PropertySourcesPlaceholderConfigurer configurer =
                new PropertySourcesPlaceholderConfigurer();
        try {

            String confDir = System.getProperty("conf.dir");
            String yamlPath = confDir + File.separator + "productInfo.yaml";
            YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();

            String synFileYamlPath = confDir + File.separator + "synfile_config.yaml";
            FileSystemResource[] fileSystemResource =
                    {new FileSystemResource(yamlPath), new FileSystemResource(synFileYamlPath)};
            // The two files are merged into one Properties object; where both define a key, the
            // value from synfile_config.yaml, listed second, wins.
            yaml.setResources(fileSystemResource);
            configurer.setProperties(yaml.getObject());
        } catch (Exception ex) {
            logger.error("can't load config " + ex.getMessage());
        }
        return configurer;
    }
}
