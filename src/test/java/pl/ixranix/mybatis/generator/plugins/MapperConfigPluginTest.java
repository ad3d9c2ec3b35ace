/*
 * Checks the MyBatis configuration file a run writes under generated resources: settings, type
 * aliases, type handlers and the ordered mappers list. Extra entries come from prefixed
 * properties. It also checks that without targetPackage the file is not written and a warning is
 * returned instead.
 */
package pl.ixranix.mybatis.generator.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static pl.ixranix.mybatis.generator.plugins.ExampleGenerator.read;
import static pl.ixranix.mybatis.generator.plugins.ExampleGenerator.run;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapperConfigPluginTest {

    /**
     * Anchor property that the run replaces with itself plus extra properties, so it must appear
     * verbatim in the example configuration.
     */
    private static final String SETTING = "<property name=\"s_cacheEnabled\" value=\"false\"/>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesConfiguration() throws Exception {
        File out = tmp.getRoot();
        // As the assertions below show, s_ gives a setting, and ta_ gives a type alias named by
        // the rest of the key. m_ adds a mapper resource, and mp_ adds a mapper package named by
        // the rest of the key, with an empty value.
        run(out, SETTING, SETTING
                + "<property name=\"ta_money\" value=\"pl.ixranix.example.type.Money\"/>"
                + "<property name=\"m_extra\" value=\"pl/ixranix/example/Extra.xml\"/>"
                + "<property name=\"mp_pl.ixranix.example.mappers\" value=\"\"/>");
        String config = read(out, "project/target/generated-resources/pl/ixranix/example/MapperConfig.xml");

        assertThat(config, containsString("<setting name=\"cacheEnabled\" value=\"false\" />"));
        assertThat(config, containsString("<typeAlias alias=\"money\" type=\"pl.ixranix.example.type.Money\" />"));
        // Model aliases are class names with a lowercase first letter, for example PersonRole
        // becomes personRole.
        assertThat(config, containsString("<typeAlias alias=\"person\" type=\"pl.ixranix.example.model.Person\" />"));
        assertThat(config, containsString("<typeAlias alias=\"personRole\" type=\"pl.ixranix.example.model.PersonRole\" />"));
        // The handler for Money is expected although only an alias for Money was added, so it
        // comes from the example configuration itself.
        assertThat(config, containsString("<typeHandler handler=\"pl.ixranix.example.type.MoneyTypeHandler\""
                + " javaType=\"pl.ixranix.example.type.Money\" />"));
        // Order and whitespace are asserted exactly. For each table the gen XML comes before its
        // main XML, then the m_ resource, then the mp_ package, each with a four-space indent.
        assertThat(config, containsString("<mapper resource=\"pl/ixranix/example/dao_gen/PersonMapper.xml\" />\n"
                + "    <mapper resource=\"pl/ixranix/example/dao/PersonMapper.xml\" />\n"
                + "    <mapper resource=\"pl/ixranix/example/dao_gen/PersonRoleMapper.xml\" />\n"
                + "    <mapper resource=\"pl/ixranix/example/dao/PersonRoleMapper.xml\" />\n"
                + "    <mapper resource=\"pl/ixranix/example/Extra.xml\" />\n"
                + "    <package name=\"pl.ixranix.example.mappers\" />\n"
                + "  </mappers>"));
        // Equal first and last indexes mean the main PersonMapper.xml is listed only once.
        // dao_gen/PersonMapper.xml does not contain this text, so it does not count.
        assertEquals(config.indexOf("dao/PersonMapper.xml"), config.lastIndexOf("dao/PersonMapper.xml"));
    }

    @Test
    public void refusedWithoutTargetPackage() throws Exception {
        File out = tmp.getRoot();
        // Replacing the targetPackage property with an empty string removes it.
        List<String> warnings = run(out, "<property name=\"targetPackage\" value=\"pl.ixranix.example\"/>", "");

        // The warning text must match exactly, since contains uses equals.
        assertTrue(warnings.contains("MapperConfigPlugin requires the targetPackage property"));
        try (Stream<Path> files = Files.walk(out.toPath())) {
            // Path.endsWith compares whole name elements, so this matches only a file named
            // exactly MapperConfig.xml, at any depth.
            assertFalse(files.anyMatch(f -> f.endsWith("MapperConfig.xml")));
        }
    }
}
