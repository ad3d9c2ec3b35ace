/*
 * Lets the tests run the generator on the example configuration after text edits and then read
 * back what it wrote. run must come first, since read only loads files that run placed under the
 * same output directory.
 */
package pl.ixranix.mybatis.generator.plugins;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * Uruchamia MyBatis Generator na przykładzie (example/generatorConfig.xml),
 * z wyjściem przeniesionym z 'target/example' do wskazanego katalogu.
 */
final class ExampleGenerator {

    private ExampleGenerator() {
    }

    /**
     * @param replacements pary (tekst, zamiennik) zmieniające konfigurację przed parsowaniem
     * @return ostrzeżenia generatora
     */
    static List<String> run(File outDir, String... replacements) throws Exception {
        // The output path is rewritten before the caller's pairs are applied, so a pair that
        // mentions target/example no longer finds it.
        String xml = new String(Files.readAllBytes(Paths.get("example", "generatorConfig.xml")), StandardCharsets.UTF_8)
                .replace("target/example", outDir.getAbsolutePath());
        // Replacements are taken two at a time, so callers must pass an even count. Each pair
        // works on the result of the one before it, and an empty second string deletes the matched
        // text.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        List<String> warnings = new ArrayList<>();
        Configuration config = new ConfigurationParser(warnings)
                .parseConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The shell callback is created with overwriting enabled, and no progress callback is
        // passed to generate.
        new MyBatisGenerator(config, new DefaultShellCallback(true), warnings).generate(null);
        return warnings;
    }

    static String read(File outDir, String path) throws IOException {
        // path is resolved against outDir, so it is meant to be relative. A missing file ends in
        // an IOException.
        return new String(Files.readAllBytes(outDir.toPath().resolve(path)), StandardCharsets.UTF_8);
    }
}
