/*
 * Prepares the generated base class, which goes under target/generated-sources/annotations.
 * makeAbstract edits the declaration line. The Criteria methods and cleanJavaCode repoint imports
 * from the model package to the target one. They take the model package to be the original package
 * with "dao" replaced by "model". cleanCompilerWarnings adds @SuppressWarnings("deprecation")
 * above matching lines. cleanJavaCode can also add a dated getId stub to model and key files.
 */
package pl.ixranix.mybatis.generator.plugins.element;

import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;

import org.mybatis.generator.api.GeneratedJavaFile;

public class MainJavaGenClass extends AbstractJavaClass<MainJavaGenClass>{
	public MainJavaGenClass(GeneratedJavaFile tFile) {
		super(tFile);
	}
	
	public MainJavaGenClass makeAbstract() {
        Integer classIndex = startClassIndex();
        // Replaces each "public" on the line: "public class User {" becomes "public abstract class
        // User {".
        lines.set(classIndex, lines.get(classIndex).replace("public", "public abstract"));
        return self();
	}
	
	public MainJavaGenClass changeCriteriaPackageToWithSuffix(String suffix) {
		return changeCriteriaPackageTo(originalPackage.replace("dao", "model") + suffix);
	}
	
    /**
     * Only the first line matching each predicate is rewritten. With originalPackage "a.dao" and
     * packageName "a.model.gen", "import a.model.UserCriteria.Criteria;" becomes "import
     * a.model.gen.UserCriteria.Criteria;".
     */
    public MainJavaGenClass changeCriteriaPackageTo(String packageName) {
    	String pack = originalPackage.replace("dao", "model");
        Integer critIndex = Iterables.indexOf(lines, criteriaPredicate);
        if (critIndex >= 0) {
            lines.set(critIndex, lines.get(critIndex).replace(pack, packageName));
        }
        critIndex = Iterables.indexOf(lines, criterionPredicate);
        if (critIndex >= 0) {
            lines.set(critIndex, lines.get(critIndex).replace(pack, packageName));
        }
        return self();
    }  	

    /**
     * previous() steps back so add inserts above the matched line. next() then returns that line
     * again, so the loop moves past it. Without that next(), the same line would match forever.
     */
    public MainJavaGenClass cleanCompilerWarnings() {
        ListIterator<String> linesIt = lines.listIterator();
        String tLine = null;
        while(linesIt.hasNext()) {
            tLine = linesIt.next();
            if(tLine.contains("public String")|| tLine.contains("protected void")) {
                 linesIt.previous();
                 linesIt.add("	@SuppressWarnings(\"deprecation\")");
                 linesIt.next();
            }
        }
        return this;
    }    
    
    public MainJavaGenClass cleanJavaCode(boolean createGetIdMethodIfNeeded) {
    	boolean idMethodGenerated = false;
    	int firstPublicMethodIndex = -1;
    	int firstPublicMethodEnd = -1;
    	int keyImportIndex = -1;
    	int criteriaImportIndex = -1;
    	
    	Integer classIndex = startClassIndex();
    	
    	// Only lines above the class are scanned. The last import ending in "Key;" or "Criteria;"
    	// wins.
    	for (int i=0; i<classIndex; i++) {
    		String l = lines.get(i);
    		if (l.endsWith("Key;")) {
    			keyImportIndex = i;
    		}
    		if (l.endsWith("Criteria;")) {
    			criteriaImportIndex = i;
    		}
    	}
    	
	    // The scan runs bottom-up and each hit overwrites the last, so the topmost matches remain.
	    // The "}" index is the first brace after the class line and is tracked separately from the
	    // "public " line.
	    for (int i=lines.size()-2; i>classIndex; i--) {
	    	String l = lines.get(i);
	    	if (l.contains("getId")) {
	    		idMethodGenerated = true;
	    	};
	    	if (l.contains("public ")) {
	    		firstPublicMethodIndex = i;
	    	}
	    	if (l.contains("}")) {
	    		firstPublicMethodEnd = i;
	    	}
	    }
    	GeneratedFileTypeSuffix fileType = getFileType();
    
    	if (!idMethodGenerated && createGetIdMethodIfNeeded && 
    			(GeneratedFileTypeSuffix.KEY.equals(fileType) || GeneratedFileTypeSuffix.MODEL.equals(fileType))
    		) {
    		// With no "public " line in the body, the stub goes before the last line. Otherwise it
    		// goes right after the first "}".
    		int startIdx = firstPublicMethodIndex == -1 ? lines.size() - 1 : firstPublicMethodEnd + 1;
    		lines.add(startIdx, "");
    		++startIdx;
    		lines.add(startIdx, "	/**");
    		++startIdx;
    		lines.add(startIdx, "	 * @return");
    		++startIdx;
    		// The stamp uses the current time, so the output differs on every run.
    		lines.add(startIdx, "	 * @mbggenerated " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
    		++startIdx;
    		lines.add(startIdx, "	 */");
    		++startIdx;
    		lines.add(startIdx, "	@Override");
    		++startIdx;
    		lines.add(startIdx, "	public Long getId() {");
    		++startIdx;
    		lines.add(startIdx, "		return -1L;");
    		++startIdx;
    		lines.add(startIdx, "	}");
    	}
    	// Swaps the model form of the original package for the model form of the target package in
    	// the import.
    	if (keyImportIndex != -1) {
    		lines.set(keyImportIndex, lines.get(keyImportIndex).replace(originalPackage.replace("dao", "model"), targetPackage.replace("dao", "model")));
    	}
    	
       	if (criteriaImportIndex != -1) {
    		lines.set(criteriaImportIndex, lines.get(criteriaImportIndex).replace(originalPackage.replace("dao", "model"), targetPackage.replace("dao", "model")));
    	}
        return this;
    }  
    
	public Path targetFilePath() {
		return Paths.get("target", "generated-sources", "annotations", targetPackage.replace('.', File.separatorChar), tFile.getFileName());
	}		

	@Override
	protected MainJavaGenClass self() {
		return this;
	}
}
