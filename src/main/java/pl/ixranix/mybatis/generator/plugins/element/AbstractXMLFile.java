/*
 * Counterpart of the Java wrapper for a MyBatis Generator XML file. It holds the formatted XML as
 * lines and takes the package from the file's target package. Package changes only record
 * targetPackage and leave the lines untouched; subclasses use that value for output paths. The
 * parameterType rewrites return self() so they chain.
 */
package pl.ixranix.mybatis.generator.plugins.element;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Pattern;

import org.mybatis.generator.api.GeneratedXmlFile;

public abstract class AbstractXMLFile<T extends AbstractXMLFile<T>> {

    protected static final Pattern END_LINE_PATTERN = Pattern.compile("\r?\n");
        
    protected GeneratedXmlFile tFile;
    protected List<String> lines;
    protected String originalPackage;
    protected String targetPackage;

    public AbstractXMLFile(GeneratedXmlFile tFile) {
        restore(tFile);
    }    
    
    public T restore(GeneratedXmlFile tFile) {
    	this.tFile = tFile;
    	
        lines = Lists.newArrayList(Splitter.on(END_LINE_PATTERN).split(tFile.getFormattedContent()));
        originalPackage = tFile.getTargetPackage();
        targetPackage = originalPackage;
        return self();
    }
    
	public T changePackageToOrginialWithSuffix(String suffix) {
        return changePackageTo(originalPackage + suffix);
    }
        
    /**
     * Every "model" in the name becomes "dao", so "a.model" with suffix ".gen" is recorded as
     * "a.dao.gen".
     */
    public T changePackageTo(String newPackage) {
        targetPackage = newPackage.replace("model", "dao");
        return self();
    }

    /**
     * The greedy group captures everything up to the last dot before a name ending in Criteria.
     * With suffix ".gen", parameterType="a.b.UserCriteria" becomes "a.b.gen.UserCriteria". The
     * name must be letters only, so "User2Criteria" is left unchanged.
     */
    public T changeCriteriaPackageWithSuffix(final String suffix){
    	lines = FluentIterable.from(lines).transform(new Function<String, String>(){
			@Override
			public String apply(String l) {
		        return l.replaceAll("parameterType=\"(.*)\\.([a-zA-Z]+)Criteria\"", "parameterType=\"$1" + suffix + ".$2Criteria\"");
			}
    	}).copyInto(Lists.<String>newArrayList());

        return self();
    }   
    
    /**
     * Same rewrite for names ending in Key: with ".gen", "a.b.UserKey" becomes "a.b.gen.UserKey".
     */
    public T changeKeyPackageWithSuffix(final String suffix){
    	lines = FluentIterable.from(lines).transform(new Function<String, String>(){
			@Override
			public String apply(String l) {
		        return l.replaceAll("parameterType=\"(.*)\\.([a-zA-Z]+)Key\"", "parameterType=\"$1" + suffix + ".$2Key\"");
			}
    	}).copyInto(Lists.<String>newArrayList());
        return self();
    }
    
    
    public String getTransformedContent() {
      return Joiner.on(StandardSystemProperty.LINE_SEPARATOR.value()).join(lines);
    }    
    
    protected abstract T self();
    
    @Override
    public String toString() {
        return Joiner.on("\n").join(lines != null ? lines : Lists.newArrayList());
    }

}
