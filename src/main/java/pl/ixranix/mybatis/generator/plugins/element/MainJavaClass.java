/*
 * Turns a generated source into a thin class that extends the generated one.
 * extendsWithOriginalClass rewrites the declaration line. cleanJavaCode strips the body down to
 * the serialVersionUID lines, and the imports down to the builder annotation, Serializable and
 * blank lines. It can also add a getId stub to model and key files. targetFilePath places the
 * result under src/main/java in the target package.
 */
package pl.ixranix.mybatis.generator.plugins.element;

import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ListIterator;

import org.mybatis.generator.api.GeneratedJavaFile;

public class MainJavaClass extends AbstractJavaClass<MainJavaClass>{
	public MainJavaClass(GeneratedJavaFile tFile) {
		super(tFile);
	}
	
	/**
	 * For "a.b.User" with genSuffix ".gen" the superclass becomes "a.b.gen.User". Every ".User" in
	 * the name is replaced.
	 */
	public MainJavaClass extendsWithClassFromPackageWithSuffix(String genSuffix) {
		String className = tFile.getCompilationUnit().getType().getShortName();
        return extendsWithOriginalClass(tFile.getCompilationUnit().getType().getFullyQualifiedName().replace("." + className, genSuffix + "." + className));
	}	
	
    public MainJavaClass extendsWithClassFromPackage(String packageName) {
    	String className = tFile.getCompilationUnit().getType().getShortName();
        return extendsWithOriginalClass(packageName + "." + className);
    }	    
    
    /**
     * Cases are tested in order on the declaration line, and the first match wins. A known
     * supertype name is swapped for fqn. "implements Serializable" becomes "extends fqn" and its
     * import line is removed. Otherwise "extends fqn" goes before each "{" on that line.
     */
    public MainJavaClass extendsWithOriginalClass(String fqn) {
        int classIndex = startClassIndex();
    	String className = tFile.getCompilationUnit().getType().getShortName();
    	if (lines.get(classIndex).contains("GenericDPSObject")) {
    		lines.set(classIndex, lines.get(classIndex).replace("GenericDPSObject", fqn));
    	} else if (lines.get(classIndex).contains("GenericUser")) {
    		lines.set(classIndex, lines.get(classIndex).replace("GenericUser", fqn));
    	} else if (lines.get(classIndex).contains(className + "Key")) {
    		lines.set(classIndex, lines.get(classIndex).replace(className + "Key", fqn));
    	} else if (lines.get(classIndex).contains("implements Serializable")) {
    		lines.set(classIndex, lines.get(classIndex).replace("implements Serializable", "extends " + fqn));
    		int serializableIndex = Iterables.indexOf(lines, serializablePredicate);
    		lines.remove(serializableIndex);
    	} else {
    		lines.set(classIndex, lines.get(classIndex).replace("{", "extends " + fqn + " {"));
    	}
        
        return this;
    }       

    
    public MainJavaClass cleanJavaCode(boolean createGetIdMethodIfNeeded) {
    	boolean idMethodGenerated = false;
    	Integer classIndex = startClassIndex();
    	
		    // Walks bottom-up from the second-to-last line, which keeps the last line. Removals
		    // therefore never shift lines not yet visited. The walk also notes whether any getId
		    // existed.
		    for (int i=lines.size()-2; i>classIndex; i--) {
		    	String l = lines.get(i);
		    	if (l.contains("getId")) {
		    		idMethodGenerated = true;
		    	};
		    	if (!l.contains("serialVersionUID =")) {
		    		lines.remove(i);
		    	}
		    }
		    
		    for (int i=classIndex-1; i>1; i--) {
		    	if (!(lines.get(i).contains(generatePojoQN) || lines.get(i).contains("Serializable") || lines.get(i).isEmpty())){
		    		lines.remove(i);
		    	}
		    }
    	
		lines.add(lines.size()-1, "");
    	
    	GeneratedFileTypeSuffix fileType = getFileType();
    	
    	if (!idMethodGenerated && createGetIdMethodIfNeeded && 
    			(GeneratedFileTypeSuffix.KEY.equals(fileType) || GeneratedFileTypeSuffix.MODEL.equals(fileType))
    		) {
    		// The stub goes just before the last line, each insert moving the index one down so
    		// the four lines stay in order.
    		int lastBodyLine = lines.size() - 1; 
    		lines.add(lastBodyLine, "\t@Override");
    		++lastBodyLine;
    		lines.add(lastBodyLine, "\tpublic Long getId() {");
    		++lastBodyLine;
    		lines.add(lastBodyLine, "\t\treturn -1L;");
    		++lastBodyLine;
    		lines.add(lastBodyLine, "\t}");
    	}
        // Collapses runs of blank lines: three empty lines in a row leave one.
        boolean prevEmpty = false;
    	ListIterator<String> it = lines.listIterator();
        while (it.hasNext()) {
            String l = it.next();
            if (prevEmpty && l.isEmpty()) {
              it.remove();
            }
            prevEmpty = l.isEmpty();  
        }
        return this;
    }

	public Path targetFilePath() {
		return Paths.get("src", "main", "java", targetPackage.replace('.', File.separatorChar), tFile.getFileName());
	}

	@Override
	protected MainJavaClass self() {
		return this;
	}
}
