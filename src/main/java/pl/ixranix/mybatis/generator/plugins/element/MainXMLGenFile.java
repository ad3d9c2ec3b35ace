/*
 * Holds the generated mapper XML and places it under target/generated-resources, in the directory
 * of the target package.
 */
package pl.ixranix.mybatis.generator.plugins.element;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mybatis.generator.api.GeneratedXmlFile;

public class MainXMLGenFile extends AbstractXMLFile<MainXMLGenFile> {

	public MainXMLGenFile(GeneratedXmlFile tFile) {
		super(tFile);
	}
	
	public Path targetFilePath() {
		return Paths.get("target", "generated-resources", targetPackage.replace('.', File.separatorChar), tFile.getFileName());
	}

	@Override
	protected MainXMLGenFile self() {
		return this;
	}
}
