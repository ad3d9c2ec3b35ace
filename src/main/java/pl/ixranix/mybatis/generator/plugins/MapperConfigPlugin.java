/*
 * Builds one MyBatis configuration XML file from the SQL map files produced in the same run.
 * sqlMapGenerated records the classpath path of each map file in mapperFiles; after all tables are
 * done, contextGenerateAdditionalXmlFiles turns that list and the plugin properties into the
 * document. Property keys with the prefixes s_, ta_, th_, m_ and mp_ become settings, type
 * aliases, type handlers, mapper resources and mapper packages. gen.package and gen.suffix, read
 * in setProperties, decide where the generated twin of each map file is expected.
 */
package pl.ixranix.mybatis.generator.plugins;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.GeneratedXmlFile;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;
import org.mybatis.generator.internal.util.StringUtility;
import org.mybatis.generator.internal.util.messages.Messages;

public class MapperConfigPlugin extends PluginAdapter {

    private String genPackage;
    private String genSuffix;
    private List<String> mapperFiles = Lists.newArrayList();

    @Override
    public boolean validate(List<String> warnings) {
        boolean valid = true;

        // Both targetProject and targetPackage are needed later to place the output file, so a
        // missing one adds a warning and a false result keeps the plugin from running.
        if (!StringUtility.stringHasValue(properties
                .getProperty("targetProject"))) {
            warnings.add(Messages.getString("ValidationError.18", //$NON-NLS-1$
                    "MapperConfigPlugin", //$NON-NLS-1$
                    "targetProject"));
            valid = false;
        }

        if (!StringUtility.stringHasValue(properties
                .getProperty("targetPackage"))) {
            warnings.add(Messages.getString("ValidationError.18", //$NON-NLS-1$
                    "MapperConfigPlugin", //$NON-NLS-1$
                    "targetPackage"));
            valid = false;
        }

        return valid;
    }

    @Override
    public List<GeneratedXmlFile> contextGenerateAdditionalXmlFiles() {

        Document document = new Document("-//mybatis.org//DTD Config 3.0//EN",
                "http://mybatis.org/dtd/mybatis-3-config.dtd");
        XmlElement root = new XmlElement("configuration");
        document.setRootElement(root);

        root.addElement(new TextElement("<!--"));
        root.addElement(new TextElement("  Plik zosta\u0142 wygenerowany przez MyBatis Generator (extended)."));
        root.addElement(new TextElement(""));
        root.addElement(new TextElement("  MODYFKUJESZ GO NA W\u0141ASN\u0104 ODPOWIEDZIALNO\u015a\u0106 !!!"));
        root.addElement(new TextElement(""));
        // The timestamp makes the file content differ on every run, even when nothing else
        // changed.
        root.addElement(new TextElement("  Wygenerowano: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        root.addElement(new TextElement("-->"));

        /* settings - setting name=""
         */
        XmlElement settings = new XmlElement("settings");
        XmlElement setting = null;
        boolean settingsSet = false;
        // Properties iterates in hash order, so settings, aliases, handlers and extra mappers come
        // out in no fixed order, not the order they were written in the configuration.
        for (Object settingName : properties.keySet()) {
            if (settingName.toString().startsWith("s_")) {
                settingsSet = true;
                setting = new XmlElement("setting");
                setting.addAttribute(new Attribute("name", settingName.toString().substring("s_".length())));
                setting.addAttribute(new Attribute("value", properties.get(settingName).toString()));
                settings.addElement(setting);
            }
        }
        // Settings and type handlers are added only when at least one matching property exists.
        // Children are appended in the order the config DTD requires: settings, typeAliases,
        // typeHandlers, mappers.
        if (settingsSet) {
            root.addElement(settings);
            root.addElement(new TextElement(""));
        }

        // Sorting makes the derived aliases and mapper entries independent of the order in which
        // tables were processed.
        Collections.sort(mapperFiles);

        /*  typeAliases
         */
        Set<String> uniqAliases = Sets.newHashSet();
        XmlElement typeAliases = new XmlElement("typeAliases");
        root.addElement(typeAliases);
        XmlElement typeAliasElement = null;
        for (Object propName : properties.keySet()) {
            if (propName.toString().startsWith("ta_")) {
                typeAliasElement = new XmlElement("typeAlias");
                typeAliasElement.addAttribute(new Attribute("alias", propName.toString().substring("ta_".length())));
                typeAliasElement.addAttribute(new Attribute("type", properties.get(propName).toString()));
                typeAliases.addElement(typeAliasElement);
            }
        }
        // A non-null element means at least one ta_ property was written, so a blank line
        // separates those from the derived aliases.
        if (typeAliasElement != null) {
            typeAliases.addElement(new TextElement(""));
        }
        for (String mapperFile : mapperFiles) {
            // Example: "com/acme/dao/UserMapper.xml" gives package "com.acme.model", class "User",
            // type "com.acme.model.User" and alias "user". Every "dao" in the directory part
            // becomes "model", and the six characters before the extension are dropped whatever
            // they are. A slash is always present because sqlMapGenerated ends the package part
            // with one.
            Integer slashIndex = mapperFile.lastIndexOf('/');
            String packageName = mapperFile.substring(0, slashIndex).replaceAll("/", ".").replace("dao", "model");
            String className = mapperFile.substring(slashIndex + 1, mapperFile.lastIndexOf('.') - "Mapper".length());
            String fqnClassName = packageName + "." + className;
            // Several map files can map to the same model class, and each class gets only one
            // alias.
            if (!uniqAliases.contains(fqnClassName)) {
                uniqAliases.add(fqnClassName);
                XmlElement typeAlias = new XmlElement("typeAlias");
                typeAlias.addAttribute(new Attribute("alias", className.substring(0, 1).toLowerCase() + className.substring(1)));
                typeAlias.addAttribute(new Attribute("type", fqnClassName));
                typeAliases.addElement(typeAlias);
            }
        }
        root.addElement(new TextElement(""));

        /* typeHandlers
         */
        XmlElement typeHandlers = new XmlElement("typeHandlers");
        boolean typeHandlersSet = false;
        XmlElement typeHandler = null;
        for (Object propName : properties.keySet()) {
            if (propName.toString().startsWith("th_")) {
                typeHandlersSet = true;
                typeHandler = new XmlElement("typeHandler");
                typeHandler.addAttribute(new Attribute("handler", propName.toString().substring("th_".length())));
                typeHandler.addAttribute(new Attribute("javaType", properties.get(propName).toString()));
                typeHandlers.addElement(typeHandler);
            }
        }
        if (typeHandlersSet) {
            root.addElement(typeHandlers);
            root.addElement(new TextElement(""));
        }

        /* mappers
         */
        uniqAliases.clear();
        XmlElement mappers = new XmlElement("mappers");
        root.addElement(mappers);

        for (String mapperFile : mapperFiles) {
            // The set, now holding paths, stops a map file recorded twice from producing duplicate
            // mapper entries.
            if (!uniqAliases.contains(mapperFile)) {
                uniqAliases.add(mapperFile);
                XmlElement mapper = new XmlElement("mapper");

                Integer slashIndex = mapperFile.lastIndexOf('/');

                /* genPackage
                */
                mapper.addAttribute(new Attribute("resource",
                        StringUtils.isNotEmpty(genPackage)?
                                String.format("%s/dao_gen/%s",
                                        genPackage.replace('.', '/'),
                                        mapperFile.substring(slashIndex + 1)
                                ):
                                mapperFile.substring(0, slashIndex) + genSuffix + mapperFile.substring(slashIndex)
                )
                );
                mappers.addElement(mapper);
                // A second entry registers the map file under its own path, so both the generated
                // variant and this one are loaded.
                mapper = new XmlElement("mapper");
                mapper.addAttribute(new Attribute("resource", mapperFile));
                mappers.addElement(mapper);
            }
        }

        XmlElement mapperElement = null;
        for (Object propName : properties.keySet()) {
            if (propName.toString().startsWith("m_")) {
                mapperElement = new XmlElement("mapper");
                // For m_ properties only the value is used, as the resource path; the key after
                // the prefix is ignored.
                mapperElement.addAttribute(new Attribute("resource", properties.getProperty(propName.toString())));
                mappers.addElement(mapperElement);
            }
        }

        /* packages
         */
        XmlElement packageElement = null;
        for (Object propName : properties.keySet()) {
            if (propName.toString().startsWith("mp_")) {
                packageElement = new XmlElement("package");
                // For mp_ properties the package name is the key after the prefix, and the value
                // is ignored.
                packageElement.addAttribute(new Attribute("name", propName.toString().substring("mp_".length())));
                mappers.addElement(packageElement);
            }
        }

        // The file name defaults to "MapperConfig.xml", and the file is marked not mergeable.
        GeneratedXmlFile generatedXmlFile = new GeneratedXmlFile(document, properties.getProperty("fileName", "MapperConfig.xml"),
                properties.getProperty("targetPackage"),
                properties.getProperty("targetProject"), false,
                context.getXmlFormatter());

        List<GeneratedXmlFile> answer = new ArrayList<GeneratedXmlFile>(1);
        answer.add(generatedXmlFile);
        return answer;
    }

    /**
     * Intercept the creation of sql map file to collect info.
     */
    @Override
    public boolean sqlMapGenerated(GeneratedXmlFile sqlMap,
            IntrospectedTable introspectedTable) {
        // create the mybatis3 path.
        StringBuilder sb = new StringBuilder();
        // Example: package "com.acme.dao" and file "UserMapper.xml" give "com.acme.dao.", then
        // "com/acme/dao/", then "com/acme/dao/UserMapper.xml". Returning true lets the map file
        // itself still be generated.
        sb.append(sqlMap.getTargetPackage());
        sb.append('.');
        String temp = sb.toString();

        sb.setLength(0);
        sb.append(temp.replace('.', '/'));
        sb.append(sqlMap.getFileName());
        mapperFiles.add(sb.toString());
        return true;
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);

        // The suffix is read only when gen.package is empty and defaults to "_gen", matching the
        // fallback branch used for mapper resources.
        genPackage = properties.getProperty("gen.package");
        if (StringUtils.isEmpty(genPackage)) {
            genSuffix = properties.getProperty("gen.suffix");
            if (StringUtils.isEmpty(genSuffix)) {
                genSuffix = "_gen";
            }
        }
    }
}
