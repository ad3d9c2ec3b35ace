/*
 * Checks that a run writes an empty placeholder class for a column override type, and that under
 * the main source root it writes nothing beyond the expected model and mapper files. It also
 * checks that a placeholder already on disk is left as it is. Each test runs the whole example
 * into its own temporary folder.
 */
package pl.ixranix.mybatis.generator.plugins;

import static org.junit.Assert.assertEquals;
import static pl.ixranix.mybatis.generator.plugins.ExampleGenerator.read;
import static pl.ixranix.mybatis.generator.plugins.ExampleGenerator.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FakeClassMirrorPluginTest {

    /**
     * Main source root of the example project, relative to an output directory.
     */
    private static final String MAIN_JAVA = "project/src/main/java/pl/ixranix/example/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesEmptyClassForProjectTypesOnly() throws Exception {
        File out = tmp.getRoot();
        String salary = "<columnOverride column=\"SALARY\" javaType=\"pl.ixranix.example.type.Money\"/>";
        // The pair appends a NAME override after the SALARY override, so it only takes effect if
        // the example configuration holds that SALARY text exactly. The set check below expects
        // Money.java but no Name.java.
        run(out, salary, salary + "<columnOverride column=\"NAME\" javaType=\"pl.ixranix.example.model.Name\"/>");

        assertEquals("package pl.ixranix.example.type;\n\npublic class Money {\n}",
                read(out, MAIN_JAVA + "type/Money.java"));
        Path mainJava = out.toPath().resolve(MAIN_JAVA);
        Set<String> written;
        try (Stream<Path> files = Files.walk(mainJava)) {
            written = files.filter(Files::isRegularFile)
                    .map(f -> mainJava.relativize(f).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toSet());
        }
        assertEquals(new HashSet<>(Arrays.asList("type/Money.java", "model/Person.java", "model/PersonRole.java",
                "dao/PersonMapper.java", "dao/PersonRoleMapper.java")), written);
    }

    @Test
    public void keepsExistingFakeClass() throws Exception {
        File out = tmp.getRoot();
        File money = new File(out, MAIN_JAVA + "type/Money.java");
        money.getParentFile().mkdirs();
        // The file is written before run, so the assertion shows that the existing content wins
        // over the empty placeholder class.
        Files.write(money.toPath(), "// own".getBytes(StandardCharsets.UTF_8));
        run(out);
        assertEquals("// own", read(out, MAIN_JAVA + "type/Money.java"));
    }
}
