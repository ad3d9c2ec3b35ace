/*
 * Builds the mapper XML kept under src/main/resources. cleanFile keeps only the first three lines
 * and the last one, then adds a blank line before the last.
 */
package pl.ixranix.mybatis.generator.plugins.element;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mybatis.generator.api.GeneratedXmlFile;

public class MainXMLFile extends AbstractXMLFile<MainXMLFile> {

	public MainXMLFile(GeneratedXmlFile tFile) {
		super(tFile);
	}
	

    /**
     * With 10 lines, indices 8 down to 3 are removed, leaving 0–2 and the last line. With four
     * lines or fewer nothing is removed.
     */
    public MainXMLFile cleanFile() {
        for (int i=lines.size()-2; i>2; i--) {
            lines.remove(i);
        }

		lines.add(lines.size()-1, "");
        return this;
    }  	

	public Path targetFilePath() {
		return Paths.get("src", "main", "resources", targetPackage.replace('.', File.separatorChar), tFile.getFileName());
	}


	@Override
	protected MainXMLFile self() {
		return this;
	}
}
