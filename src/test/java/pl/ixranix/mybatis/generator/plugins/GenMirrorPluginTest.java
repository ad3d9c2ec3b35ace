/*
 * Checks how a run splits generated code in two. A model_gen and dao_gen mirror goes under target,
 * and thin main files under src extend it. Most tests read the output of one run made in
 * runExample into a class-level folder, so they share those files and must not change them. Tests
 * that need other options run again into a per-test folder. The last test works on an in-memory
 * mapper document through MainXMLFile, without the generator.
 */
package pl.ixranix.mybatis.generator.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static pl.ixranix.mybatis.generator.plugins.ExampleGenerator.read;
import static pl.ixranix.mybatis.generator.plugins.ExampleGenerator.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mybatis.generator.api.GeneratedXmlFile;
import org.mybatis.generator.api.dom.DefaultXmlFormatter;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.XmlElement;

import pl.ixranix.mybatis.generator.plugins.element.MainXMLFile;

public class GenMirrorPluginTest {

    /**
     * Roots for generated Java, generated resources, main Java and main resources of the example
     * project, each relative to an output directory.
     */
    private static final String GEN_JAVA = "project/target/generated-sources/annotations/pl/ixranix/";
    private static final String GEN_RES = "project/target/generated-resources/pl/ixranix/";
    private static final String MAIN_JAVA = "project/src/main/java/pl/ixranix/example/";
    private static final String MAIN_RES = "project/src/main/resources/pl/ixranix/example/";
    /**
     * Property text that other runs replace. It must match the example configuration character for
     * character, or the replacement changes nothing and the test runs with defaults.
     */
    private static final String MIRROR_OPTIONS = "<property name=\"createMainFiles\" value=\"true\"/>";

    /**
     * Holds the shared output of the single run. A ClassRule folder lives for the whole class and
     * is removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder example = new TemporaryFolder();

    /**
     * Fresh folder for each test, so runs with changed options or files written beforehand do not
     * touch the shared output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once by runExample before any test method, then only read.
     */
    private static File out;

    @BeforeClass
    public static void runExample() throws Exception {
        out = example.getRoot();
        run(out);
    }

    @Test
    public void mirrorsGeneratedFilesAndCreatesMainFiles() throws Exception {
        // Gen model classes are abstract and hold the accessors, and criteria stays in model_gen.
        // The gen mapper imports the criteria from model_gen but the record from the main model
        // package, so statements return the main type.
        String genModel = read(out, GEN_JAVA + "example/model_gen/Person.java");
        assertTrue(genModel.startsWith("package pl.ixranix.example.model_gen;"));
        assertThat(genModel, containsString("public abstract class Person {"));
        assertThat(genModel, containsString("public String getName()"));
        assertThat(read(out, GEN_JAVA + "example/model_gen/PersonCriteria.java"),
                containsString("package pl.ixranix.example.model_gen;"));
        String genMapper = read(out, GEN_JAVA + "example/dao_gen/PersonMapper.java");
        assertThat(genMapper, containsString("package pl.ixranix.example.dao_gen;"));
        assertThat(genMapper, containsString("import pl.ixranix.example.model_gen.PersonCriteria;"));
        assertThat(genMapper, containsString("import pl.ixranix.example.model.Person;"));
        String genXml = read(out, GEN_RES + "example/dao_gen/PersonMapper.xml");
        assertThat(genXml, containsString("parameterType=\"pl.ixranix.example.model_gen.PersonCriteria\""));
        assertThat(genXml, containsString("<select id=\"selectByPrimaryKey\""));

        // The main model carries the builder marker, extends the gen class by its full name and
        // repeats none of its getters. The main mapper XML keeps the main namespace with no
        // statements.
        String mainModel = read(out, MAIN_JAVA + "model/Person.java");
        assertThat(mainModel, containsString("@GeneratePojoBuilder"));
        assertThat(mainModel, containsString("public class Person extends pl.ixranix.example.model_gen.Person {"));
        assertThat(mainModel, not(containsString("getName")));
        assertThat(read(out, MAIN_JAVA + "dao/PersonMapper.java"),
                containsString("public interface PersonMapper extends pl.ixranix.example.dao_gen.PersonMapper {"));
        String mainXml = read(out, MAIN_RES + "dao/PersonMapper.xml");
        assertThat(mainXml, containsString("<mapper namespace=\"pl.ixranix.example.dao.PersonMapper\">"));
        assertThat(mainXml, not(containsString("<select")));
        // Criteria and key classes get no main counterpart.
        assertFalse(new File(out, MAIN_JAVA + "model/PersonCriteria.java").exists());
        assertFalse(new File(out, MAIN_JAVA + "model/PersonRoleKey.java").exists());
    }

    @Test
    public void compositeKeyTableGetsBaseRecordClass() throws Exception {
        // For the composite-key table, the gen record extends the gen key class, and the gen
        // result map builds the main PersonRole type.
        assertThat(read(out, GEN_JAVA + "example/model_gen/PersonRole.java"),
                containsString("public abstract class PersonRole extends PersonRoleKey {"));
        assertThat(read(out, MAIN_JAVA + "model/PersonRole.java"),
                containsString("public class PersonRole extends pl.ixranix.example.model_gen.PersonRole {"));
        assertThat(read(out, GEN_RES + "example/dao_gen/PersonRoleMapper.xml"),
                containsString("<resultMap id=\"BaseResultMap\" type=\"pl.ixranix.example.model.PersonRole\">"));
    }

    @Test
    public void getIdAddedOnlyWhereMissing() throws Exception {
        // getId is expected in the main PersonRole and in the gen PersonRoleKey, but not in the
        // main Person. For the gen Person, equal first and last indexes mean at most one
        // declaration; if getId is absent, both are -1 and the check still passes.
        assertThat(read(out, MAIN_JAVA + "model/PersonRole.java"), containsString("public Long getId()"));
        assertThat(read(out, MAIN_JAVA + "model/Person.java"), not(containsString("getId")));
        assertThat(read(out, GEN_JAVA + "example/model_gen/PersonRoleKey.java"), containsString("public Long getId()"));
        String genModel = read(out, GEN_JAVA + "example/model_gen/Person.java");
        assertEquals(genModel.indexOf("getId("), genModel.lastIndexOf("getId("));
    }

    @Test
    public void optionsSwitchedOff() throws Exception {
        File off = tmp.getRoot();
        // Two pairs: the first replaces MIRROR_OPTIONS with createMainFiles off plus
        // markForBuilderGeneration off. The second deletes the createGetIdMethodIfNeeded property
        // by replacing it with an empty string.
        run(off, MIRROR_OPTIONS, "<property name=\"createMainFiles\" value=\"false\"/>"
                + "<property name=\"markForBuilderGeneration\" value=\"false\"/>",
                "<property name=\"createGetIdMethodIfNeeded\" value=\"true\"/>", "");
        // With getId creation removed, the key has no getId. With marking off, it has no builder
        // annotation. With main files off, neither the main model folder nor main resources are
        // created.
        String genKey = read(off, GEN_JAVA + "example/model_gen/PersonRoleKey.java");
        assertThat(genKey, not(containsString("getId")));
        assertThat(genKey, not(containsString("GeneratePojoBuilder")));
        assertFalse(new File(off, MAIN_JAVA + "model").exists());
        assertFalse(new File(off, "project/src/main/resources").exists());
    }

    @Test
    public void genPackageAndGenSuffixChooseGenPackages() throws Exception {
        // targetPackage and MIRROR_OPTIONS each get the gen property appended right after them, so
        // the same option reaches both places that read it. Each variant runs into its own new
        // folder.
        String targetPackage = "<property name=\"targetPackage\" value=\"pl.ixranix.example\"/>";
        File byPackage = tmp.newFolder();
        String genPackage = "<property name=\"gen.package\" value=\"pl.ixranix.gen\"/>";
        // With gen.package set to pl.ixranix.gen, only the base changes: model_gen and dao_gen
        // keep the _gen suffix under pl.ixranix.gen. The main class and the MapperConfig resource
        // both follow the moved gen files.
        run(byPackage, MIRROR_OPTIONS, MIRROR_OPTIONS + genPackage, targetPackage, targetPackage + genPackage);
        assertThat(read(byPackage, GEN_JAVA + "gen/model_gen/Person.java"), containsString("package pl.ixranix.gen.model_gen;"));
        assertThat(read(byPackage, GEN_JAVA + "gen/dao_gen/PersonMapper.java"), containsString("package pl.ixranix.gen.dao_gen;"));
        assertTrue(new File(byPackage, GEN_RES + "gen/dao_gen/PersonMapper.xml").exists());
        assertThat(read(byPackage, MAIN_JAVA + "model/Person.java"),
                containsString("public class Person extends pl.ixranix.gen.model_gen.Person {"));
        assertThat(read(byPackage, GEN_RES + "example/MapperConfig.xml"),
                containsString("<mapper resource=\"pl/ixranix/gen/dao_gen/PersonMapper.xml\" />"));

        File bySuffix = tmp.newFolder();
        String genSuffix = "<property name=\"gen.suffix\" value=\"_base\"/>";
        // With gen.suffix set to _base, the base stays pl.ixranix.example while model_gen becomes
        // model_base and dao_gen becomes dao_base. The criteria type in the gen XML and the mapper
        // resource follow.
        run(bySuffix, MIRROR_OPTIONS, MIRROR_OPTIONS + genSuffix, targetPackage, targetPackage + genSuffix);
        assertThat(read(bySuffix, GEN_JAVA + "example/model_base/Person.java"), containsString("package pl.ixranix.example.model_base;"));
        assertThat(read(bySuffix, GEN_RES + "example/dao_base/PersonMapper.xml"),
                containsString("parameterType=\"pl.ixranix.example.model_base.PersonCriteria\""));
        assertThat(read(bySuffix, MAIN_JAVA + "model/Person.java"),
                containsString("public class Person extends pl.ixranix.example.model_base.Person {"));
        assertThat(read(bySuffix, GEN_RES + "example/MapperConfig.xml"),
                containsString("<mapper resource=\"pl/ixranix/example/dao_base/PersonMapper.xml\" />"));
    }

    @Test
    public void keepsExistingMainFiles() throws Exception {
        // Uses the per-test folder, because it writes main files before the run.
        File own = tmp.getRoot();
        File model = new File(own, MAIN_JAVA + "model/Person.java");
        File xml = new File(own, MAIN_RES + "dao/PersonMapper.xml");
        model.getParentFile().mkdirs();
        xml.getParentFile().mkdirs();
        Files.write(model.toPath(), "// own".getBytes(StandardCharsets.UTF_8));
        Files.write(xml.toPath(), "<!-- own -->".getBytes(StandardCharsets.UTF_8));
        // Main files already on disk keep their content, while the gen mirror is still written.
        run(own);
        assertEquals("// own", read(own, MAIN_JAVA + "model/Person.java"));
        assertEquals("<!-- own -->", read(own, MAIN_RES + "dao/PersonMapper.xml"));
        assertTrue(new File(own, GEN_JAVA + "example/model_gen/Person.java").exists());
    }

    @Test
    public void mainXmlCleanedAfterPackageRewrite() {
        // Builds a minimal mapper with one select whose parameter type is a key class in the main
        // model package.
        XmlElement mapper = new XmlElement("mapper");
        XmlElement select = new XmlElement("select");
        select.addAttribute(new Attribute("parameterType", "pl.ixranix.example.model.PersonKey"));
        mapper.addElement(select);
        Document document = new Document("-//mybatis.org//DTD Mapper 3.0//EN", "http://mybatis.org/dtd/mybatis-3-mapper.dtd");
        document.setRootElement(mapper);
        // Both package rewrites run before cleanFile. The result must lose the select and keep the
        // mapper root's closing tag.
        String xml = new MainXMLFile(new GeneratedXmlFile(document, "PersonMapper.xml", "pl.ixranix.example.dao", "", false,
                new DefaultXmlFormatter())).changeCriteriaPackageWithSuffix("_gen").changeKeyPackageWithSuffix("_gen")
                .cleanFile().getTransformedContent();
        assertThat(xml, not(containsString("<select")));
        assertThat(xml, containsString("</mapper>"));
    }
}
