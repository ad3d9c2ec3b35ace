package pl.ixranix.mybatis.generator.plugins;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.GeneratedXmlFile;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;

import pl.ixranix.mybatis.generator.internal.rules.MandatoryBaseModelRules;
import pl.ixranix.mybatis.generator.plugins.element.MainJavaClass;
import pl.ixranix.mybatis.generator.plugins.element.MainJavaGenClass;
import pl.ixranix.mybatis.generator.plugins.element.MainXMLFile;
import pl.ixranix.mybatis.generator.plugins.element.MainXMLGenFile;

/**
 * Plugin służy do tworzenia w locie plików jawnych (Main), które będą
 * dziedziczyły z plików generycznych (JavaGen oraz XMLGen) oraz przekazywania
 * informacji o wygenerowanym modelu wygenerowanym do dalszego przetwarzania. Co
 * dzieje się z plikami:
 * <p>
 * - pliki Java, które są generyczne są w odpowiednich miejscach rozszerzane o
 * plik Java
 * <p>
 * - w generycznych plikach Java i XML dla MyBatis pakiety są zastępowane
 * pakietami ze wskazanego na starcie obiektu MyBatis Generator (domyślnie:
 * 'dao_gen')
 * <p>
 * - zostają wybrane z modelu wygenerowanych plików (Introspected Table) pliki
 * dla MyBatis-a: Model, Criteria, Key. Konstruktory ostatnich dwóch plików
 * zostają zmienione tak, by w argumentach przekazywane były typy z
 * opakowaniami.
 * <p>
 * 1). Plik java dla kryterium ma z automatu ustawiony typ opakowany dla pola
 * klucza głównego dla swojej klasy. Lecz gdy
 * w konstruktorze przekazujemy [wartość null] => npe => tworzymy konstruktor,
 * który będzie tworzył typ kryterium tylko z wyłącznie prymitywnych typów
 * przekazywanych.
 * <p>
 * 2). Plik klucza javy dla kryterium jest bardzo podobny (nie statyczny) - jego
 * klucz jest zapisany za pomocą typu prymitywnego: com.google.common.base.Preconditions.checkNotNull()
 * <p>
 * - jeżeli zostanie użyta opcja parametru 'markForBuilderGeneration' ('true') z
 * generatora MyBatis to do klas Key zostaną dostawione odpowiednie adnotacje
 * (pl.ixranix.mybatis.generator.plugins.element.MainJavaClass#markForBuilderGeneration),
 * które spowodują że będzie generowany plik Builderów dla
 * tychże klas.
 */
public class GenMirrorPlugin extends PluginAdapter {

    private Logger log = Logger.getLogger(GenMirrorPlugin.class);

    private boolean createMainFiles;
    private boolean createGetIdMethodIfNeeded;
    private boolean markForBuilderGeneration;
    private String genPackage;
    private String genSuffix;
    private File projectDir;
    /**
     * Filled by the per-table callback and read only by the context-level callback.
     */
    private List<IntrospectedTable> tables = Lists.newArrayList();

    @Override
    public boolean validate(List<String> warnings) {
        return true;
    }

    @Override
    public void initialized(IntrospectedTable introspectedTable) {
        // Makes sure the base record class is always generated; see MandatoryBaseModelRules.
        introspectedTable.setRules(new MandatoryBaseModelRules(introspectedTable));
    }

    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {
        tables.add(introspectedTable);
        // Nothing is emitted per table. The table is only remembered for the context-level pass.
        return new ArrayList<>();
    }

    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles() {

        // Criteria references always point into model_gen, while the class itself goes to
        // model_gen or dao_gen depending on its file type.
        String genPackageNeededSuffix = null, genPackageCriteriaSuffix = ".model_gen";

        try {
            MainJavaGenClass mainJavaGenClass = null;
            MainXMLGenFile mainXMLGenFile = null;

            for (IntrospectedTable introspectedTable : tables) {
                // First pass: every generated Java file is rewritten into its gen package and
                // written to disk.
                for (GeneratedJavaFile tFile : introspectedTable.getGeneratedJavaFiles()) {
                    mainJavaGenClass = new MainJavaGenClass(tFile);
                    // Model-side types go to model_gen, while mappers and SQL providers go to
                    // dao_gen. Any other type throws IllegalArgumentException, which is not caught
                    // here and ends the run.
                    switch (mainJavaGenClass.getFileType()) {
                        case CRITERIA:
                        case MODEL:
                        case KEY:
                            genPackageNeededSuffix = ".model_gen";
                            break;
                        case MAPPER:
                        case SQL_PROVIDER:
                            genPackageNeededSuffix = ".dao_gen";
                            break;
                        default:
                            throw new IllegalArgumentException("No implementation for:" + mainJavaGenClass.getFileType());
                    }
                    

                    // With gen.package com.x, a model is placed in com.x.model_gen and a mapper in
                    // com.x.dao_gen. Otherwise genSuffix is used, and it is always set when
                    // gen.package is empty.
                    if (StringUtils.isNotEmpty(genPackage)) {
                        mainJavaGenClass
                                .changeCriteriaPackageTo(genPackage + genPackageCriteriaSuffix)
                                .changeClassPackageTo(genPackage + genPackageNeededSuffix);
                    } else {
                        mainJavaGenClass
                                .changeClassPackageToOrginialWithSuffix(genSuffix)
                                .changeCriteriaPackageToWithSuffix(genSuffix);
                    }

                    // The transformation depends on file type. SQL providers are moved to the new
                    // package but are otherwise unchanged.
                    switch (mainJavaGenClass.getFileType()) {
                        case CRITERIA:
                            mainJavaGenClass.cleanJavaCode(createGetIdMethodIfNeeded);
                            break;
                        case MODEL:
                            mainJavaGenClass.makeAbstract();
                            break;
                        case KEY:
                            mainJavaGenClass.markForBuilderGeneration(markForBuilderGeneration).cleanJavaCode(createGetIdMethodIfNeeded);
                            break;
                        case MAPPER:
                            mainJavaGenClass.makeAbstract().cleanJavaCode(false);
                            break;
                        case SQL_PROVIDER:
                            break;
                        default:
                            throw new IllegalArgumentException("No implementation for:" + mainJavaGenClass.getFileType());
                    }

                    // Gen files are written unconditionally, replacing any earlier output.
                    File mainGenFile = Paths.get(
                            projectDir.getAbsolutePath(),
                            mainJavaGenClass.targetFilePath().toString()
                    ).toFile();
                    writeToFile(mainJavaGenClass.getTransformedContent(), mainGenFile);
                }
                for (GeneratedXmlFile tFile : introspectedTable.getGeneratedXmlFiles()) {
                    mainXMLGenFile = new MainXMLGenFile(tFile);
                    // Mapper XML goes to dao_gen under gen.package. Without gen.package, the
                    // package and the criteria and key references each get genSuffix.
                    if (StringUtils.isNotEmpty(genPackage)) {
                        mainXMLGenFile.changePackageTo(genPackage + ".dao_gen");
                    } else {
                        mainXMLGenFile.changePackageToOrginialWithSuffix(genSuffix);
                        mainXMLGenFile.changeCriteriaPackageWithSuffix(genSuffix);
                        mainXMLGenFile.changeKeyPackageWithSuffix(genSuffix);
                    }
                    File mainGenXMLFile = Paths.get(
                            projectDir.getAbsolutePath(),
                            mainXMLGenFile.targetFilePath().toString()
                    ).toFile();
                    writeToFile(mainXMLGenFile.getTransformedContent(), mainGenXMLFile);
                }
            }

        } catch (IOException ioex) {
            // Only logged; the rest of this pass is skipped, but the main-file pass below still
            // runs.
            log.error(ioex);
        }

        // Second pass: main files that extend the gen classes. They are written only when absent,
        // so later hand edits survive regeneration.
        if (createMainFiles) {
            try {

                MainJavaClass mainJavaClass = null;
                MainXMLFile mainXMLFile = null;

                for (IntrospectedTable introspectedTable : tables) {
                    for (GeneratedJavaFile tFile : introspectedTable.getGeneratedJavaFiles()) {
                        mainJavaClass = new MainJavaClass(tFile);
                        // Only MODEL and MAPPER get a main class; criteria, key and SQL provider
                        // files exist only in their gen form.
                        switch (mainJavaClass.getFileType()) {
                            case CRITERIA:
                            case KEY:
                            case SQL_PROVIDER:
                                continue;
                            case MODEL:
                                // Reassigned here because the first pass leaves the value of
                                // whatever file it handled last.
                                genPackageNeededSuffix = ".model_gen";
                                mainJavaClass.markForBuilderGeneration(markForBuilderGeneration).cleanJavaCode(createGetIdMethodIfNeeded);
                                break;
                            case MAPPER:
                                genPackageNeededSuffix = ".dao_gen";
                                mainJavaClass.cleanJavaCode(false);
                                break;
                            default:
                                throw new IllegalArgumentException("No implementation for:" + mainJavaClass.getFileType());

                        }

                        if (StringUtils.isNotEmpty(genPackage)) {
                            mainJavaClass
                                    .extendsWithClassFromPackage(genPackage + genPackageNeededSuffix);
                        } else {
                            mainJavaClass
                                    .extendsWithClassFromPackageWithSuffix(genSuffix);
                        }
                        File mainJavaFile = Paths.get(
                                projectDir.getAbsolutePath(),
                                mainJavaClass.targetFilePath().toString()
                        ).toFile();
                        // An existing main file is never overwritten.
                        if (!mainJavaFile.exists()) {
                            writeToFile(mainJavaClass.getTransformedContent(), mainJavaFile);
                        }
                    }
                    for (GeneratedXmlFile tFile : introspectedTable.getGeneratedXmlFiles()) {
                        mainXMLFile = new MainXMLFile(tFile);

                        mainXMLFile
                                .changePackageToOrginialWithSuffix("")
                                .cleanFile();
                        File _mainXMLFile = Paths.get(
                                projectDir.getAbsolutePath(),
                                mainXMLFile.targetFilePath().toString()
                        ).toFile();

                        // An existing main XML file is left untouched.
                        if (!_mainXMLFile.exists()) {
                            writeToFile(mainXMLFile.getTransformedContent(), _mainXMLFile);
                        }
                    }
                }
            } catch (IOException ioex) {
                log.error(ioex);
            }
        }

        // All output is written directly, so the generator receives an empty list.
        return new ArrayList<>();
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);

        // Boolean.valueOf gives false for a missing value or any value other than "true" (ignoring
        // case).
        createMainFiles = Boolean.valueOf(properties.getProperty("createMainFiles"));

        createGetIdMethodIfNeeded = Boolean.valueOf(properties.getProperty("createGetIdMethodIfNeeded"));
        // Unlike the other flags, this one defaults to true when the property is absent.
        if (properties.getProperty("markForBuilderGeneration") != null) {
            markForBuilderGeneration = Boolean.valueOf(properties.getProperty("markForBuilderGeneration"));
        } else {
            markForBuilderGeneration = true;
        }

        genPackage = properties.getProperty("gen.package");
        // genSuffix stays null when gen.package is set. Every use of it is in a branch where
        // gen.package is empty.
        if (StringUtils.isEmpty(genPackage)) {
            genSuffix = properties.getProperty("gen.suffix");
            if (StringUtils.isEmpty(genSuffix)) {
                genSuffix = "_gen";
            }
        }

        String projectDir = properties.getProperty("project.dir");
        Preconditions.checkNotNull(projectDir);
        this.projectDir = new File(projectDir);

        /* ustawiam katalog dla źródeł i zasobów aby nie generować w nich śmieci. Normalnie 
         * używa się do tego pom.xml skąd te katalogi są wskazywane (build helper maven plugin oraz 
         * maven-resources-plugin), ale ponieważ do wygenerowania plików *Mirror używam mybatis 
         * generatora to mam problem - dlatego tutaj skazuję te pliki mimo wszystko.
         */
        String tmpDir = properties.getProperty("tmp.dir");
        // tmp.dir is required; a missing value throws NullPointerException.
        Preconditions.checkNotNull(tmpDir);
        
        // The annotations and generated-resources directories under tmp.dir are deleted and
        // recreated on every configuration, so their previous contents are lost.
        File javaDir = Paths.get(
                tmpDir,
                "target", "generated-sources", "annotations"
        ).toFile();
        if (javaDir.exists()) {
            FileUtils.deleteQuietly(javaDir);
        }
        javaDir.mkdirs();
        
        File resDir = Paths.get(
                tmpDir,
                "target", "generated-resources"
        ).toFile();
        if (resDir.exists()) {
            FileUtils.deleteQuietly(resDir);
        }
        resDir.mkdirs();
    }

    private static void writeToFile(String content, File destFile) throws IOException {
        // createNewFile does nothing on an existing file, so the write then replaces its content
        // as UTF-8.
        Files.createParentDirs(destFile);
        destFile.createNewFile();
        Files.write(content, destFile, Charsets.UTF_8);
    }

}
