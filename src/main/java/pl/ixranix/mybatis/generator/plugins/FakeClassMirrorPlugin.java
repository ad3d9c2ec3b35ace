package pl.ixranix.mybatis.generator.plugins;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mybatis.generator.api.GeneratedFile;
import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.Plugin;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.TopLevelClass;

/**
 * Plugin generuje listę 'fake'owych klas - ponieważ wszystkie problemy, które
 * rozwiązuje 'GenMirrorPlugin' nie występują w tym ostatnim 'FakeClassMirror'.
 *
 *  Dlaczego w ogóle 'FakeClassMirrorPlugin' jest potrzebny ? Mamy niestety sytuację, gdy
 * generator importuje klasę X (która została utworzona w projekcie, w którym jest wykonywana 
 * generacja) do klasy Y wygenerowanej na podstawie tej klasy X.
 * 
 * W takim wypadku po wygenerowaniu plików klas Y wystąpi błąd kompilacji (brak klasy X).
 * 
 * Problem ten dotyczy także plików rozszerzanych i generowanych przez 'GenMirrorPlugin'.
 * 
 * Gdyby to rozwiązanie ('fake'ów klas) nie było konieczne, to wystarczyłby sam 'GenMirrorPlugin',
 * który poza tym problemem rozwiązuje także inny podobny problem - brak metody 'getId' w wygenerowanej
 * klasie generycznej.
 *
 */
public class FakeClassMirrorPlugin extends PluginAdapter {

    private Logger log = Logger.getLogger(FakeClassMirrorPlugin.class);
    /**
     * Names are collected across all tables of the context. The set drops duplicates, so each stub
     * class is written at most once per run.
     */
    private Set<String> fqnClassNames = Sets.newHashSet();
    private File projectDir;
    private File tmpDir;

    @Override
    public boolean validate(List<String> warnings) {
        return true;
    }

    @Override
    public boolean modelFieldGenerated(Field field,
            TopLevelClass topLevelClass,
            IntrospectedColumn introspectedColumn,
            IntrospectedTable introspectedTable,
            Plugin.ModelClassType modelClassType) {
        String fqn = field.getType().getFullyQualifiedName();
        // Only types under pl.ixranix whose name has no "model" substring anywhere are recorded.
        // For example, pl.ixranix.foo.Status is kept, but pl.ixranix.model.Status is not.
        if (fqn.startsWith("pl.ixranix") && !fqn.contains("model")) {
            log.info(fqn);
            fqnClassNames.add(fqn);
        }
        return super.modelFieldGenerated(field, topLevelClass, introspectedColumn, introspectedTable, modelClassType);
    }

    /**
     * Writes an empty public class for each collected name, but only where no file exists yet, so
     * an existing class in the project is never overwritten.
     */
    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles() {
        try {
            // The target is rooted in tmp.dir so that absoluteTargetFilePath can strip that prefix
            // and re-root the file under project.dir.
            String targetBase = Paths.get(tmpDir.getAbsolutePath(), "src", "main", "java").toString();
            for (String fqn : fqnClassNames) {
                TopLevelClass topLevelClass = new TopLevelClass(new FullyQualifiedJavaType(fqn));
                topLevelClass.setVisibility(JavaVisibility.PUBLIC);
                GeneratedJavaFile tFile = new GeneratedJavaFile(topLevelClass, targetBase, context.getJavaFormatter());
                File destFile = absoluteTargetFilePath(tFile).toFile();
                if (!destFile.exists()) {
                    Files.createParentDirs(destFile);
                    destFile.createNewFile();
                    Files.write(tFile.getFormattedContent(), destFile, Charsets.UTF_8);
                }
            }
        } catch (IOException ioex) {
            // An IOException is only logged, and the remaining stubs are skipped.
            log.error(ioex);
        }
        // Always empty: stubs are written directly, so the generator itself writes nothing.
        return Lists.newArrayList();
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        String projectDir = properties.getProperty("project.dir");
        // Both project.dir and tmp.dir are required; a missing one throws NullPointerException
        // during configuration.
        Preconditions.checkNotNull(projectDir);
        this.projectDir = new File(projectDir);

        String tmpDir = properties.getProperty("tmp.dir");
        Preconditions.checkNotNull(tmpDir);
        this.tmpDir = new File(tmpDir);
    }

    /**
     * With tmpDir /t, targetProject /t/src/main/java, package a.b and file X.java, this gives
     * projectDir/src/main/java/a/b/X.java.
     */
    private Path absoluteTargetFilePath(GeneratedFile tFile) {
        return Paths.get(
                projectDir.getAbsolutePath(),
                tFile.getTargetProject().replace(tmpDir.getAbsolutePath() + File.separatorChar, ""),
                tFile.getTargetPackage().replace('.', File.separatorChar),
                tFile.getFileName()
        );
    }

}
