/*
 * Wraps a MyBatis Generator Java file as an editable list of text lines so subclasses can rewrite
 * the source before it is written. restore splits the formatted content into lines and reads the
 * package name from the first line. Package changes rewrite that first line and record the new
 * target package. Every mutator returns self(), so calls chain on the concrete subclass, and
 * getTransformedContent joins the lines back together. startClassIndex finds the type declaration
 * line that most edits anchor on.
 */
package pl.ixranix.mybatis.generator.plugins.element;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Pattern;

import org.mybatis.generator.api.GeneratedJavaFile;

public abstract class AbstractJavaClass<T extends AbstractJavaClass<T>> {

    /**
     * Both predicates match substrings anywhere in a line. The interface one matches any line
     * containing "interface", so it is only a fallback.
     */
    private static final Predicate<CharSequence> classPredicate = Predicates.containsPattern("public class");
    private static final Predicate<CharSequence> interfacePredicate = Predicates.containsPattern("interface");
    /**
     * Accepts both "\n" and "\r\n" endings, so no trailing "\r" is left on a line.
     */
    protected static final Pattern END_LINE_PATTERN = Pattern.compile("\r?\n");
        
    protected static final Predicate<CharSequence> criteriaPredicate = Predicates.containsPattern("\\.Criteria");
    protected static final Predicate<CharSequence> criterionPredicate = Predicates.containsPattern("\\.Criterion");
    protected static final Predicate<CharSequence> serializablePredicate = Predicates.containsPattern("import java.io.Serializable;");
    
    protected static final String generatePojoQN = "GeneratePojoBuilder";
    protected static final String generatePojoAnnotation = "@" + generatePojoQN;
    protected static final String generatePojoFQN = "net.karneim.pojobuilder." + generatePojoQN;

    
    protected GeneratedJavaFile tFile;
	
   
    protected List<String> lines;
    protected String originalPackage;
    protected String targetPackage;

    
    protected abstract T self();
    
    
    public AbstractJavaClass(GeneratedJavaFile tFile) {
        restore(tFile);
    }    
    
    public T restore(GeneratedJavaFile tFile) {
    	this.tFile = tFile;
    	
        lines = Lists.newArrayList(Splitter.on(END_LINE_PATTERN).split(tFile.getFormattedContent()));
        originalPackage = lines.get(0).substring("package ".length()).replace(";", "");
        targetPackage = originalPackage;
        return self();
    }
    
    public T changeClassPackageToOrginialWithSuffix(String suffix) {
        return changeClassPackageTo(originalPackage + suffix);
    }    
    
    /**
     * Only the declaration line changes. Imports and references that name the old package stay as
     * they are.
     */
    public T changeClassPackageTo(String newPackage) {
        targetPackage = newPackage;
        lines.set(0, String.format("package %s;", newPackage));
        return self();
    }
    
    public T markForBuilderGeneration(boolean markForBuilderGeneration) {
    	if(markForBuilderGeneration) {
    		lines.add(startClassIndex(), generatePojoAnnotation);
    		lines.add(2, String.format("import %s;", generatePojoFQN));
    		lines.add(3, "");
    	}
    	return self();
    }
    
    
    /**
     * Suffixes are tried in declaration order, so the specific ones are checked before MODEL's
     * ".java", which matches any Java file. For example, "UserKey.java" gives KEY and "User.java"
     * gives MODEL. Only names not ending in ".java" throw.
     */
    public GeneratedFileTypeSuffix getFileType() {
        for(GeneratedFileTypeSuffix gfs : GeneratedFileTypeSuffix.values()) {
        	if(tFile.getFileName().endsWith(gfs.getSuffix())) {
        		return gfs;
        	}
        }
    	throw new IllegalArgumentException("Not implemented for " + tFile.getFileName());
    }
	
    public String getTransformedContent() {
      return Joiner.on(StandardSystemProperty.LINE_SEPARATOR.value()).join(lines);
    }
   
    
    /**
     * Returns the first line containing "public class". Failing that, it returns the first line
     * containing "interface". If neither is found it returns -1.
     */
    protected Integer startClassIndex() {
        Integer classIndex = Iterables.indexOf(lines, classPredicate);
        if (classIndex < 0) {
        	classIndex = Iterables.indexOf(lines, interfacePredicate);
        }
        return classIndex;
    }    
    
    @Override
    public String toString() {
        // Always joins with "\n", whatever the platform. A null list yields an empty string.
        return Joiner.on("\n").join(lines != null ? lines : Lists.newArrayList());
    }	
    
    public static enum GeneratedFileTypeSuffix {
    	
    	CRITERIA("Criteria.java"),
    	MAPPER("Mapper.java"),
    	SQL_PROVIDER("SqlProvider.java"),
    	KEY("Key.java"),
    	MODEL(".java");
    	
    	private String suffix;
    	
    	private GeneratedFileTypeSuffix(String suffix) {
			this.suffix = suffix;
		}
    	
    	public String getSuffix() {
			return suffix;
		}
    	
    }
	
}
