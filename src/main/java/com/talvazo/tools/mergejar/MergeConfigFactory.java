package com.talvazo.tools.mergejar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class MergeConfigFactory 
{
    
    private static final String CLIENT_CONFIG_FILE = "/client.properties";
    
    private static final String DEFAULT_MANIFEST_FILE = "/defaultManifest.MF";
    
    public static MergeConfig getClientMergeConfig(Properties properties) throws FileNotFoundException, IOException, ClassNotFoundException
    {
        Properties props = new Properties();
        
        InputStream in;
        
        String confDir = System.getProperty("conf.dir");
        
        if (confDir != null && !"".equals(confDir))
        {
            File clientFilePath = new File(confDir);
            
            if(clientFilePath.exists()) {
                in = MergeJarUtils.readProperties(clientFilePath);
            }else {
                in = MergeConfigFactory.class.getResourceAsStream(CLIENT_CONFIG_FILE);
            }
        }
        else
        {                
            in = MergeConfigFactory.class.getResourceAsStream(CLIENT_CONFIG_FILE);
           
        }  
        
        props.load(in);
        
        if (properties != null)
            props.putAll(properties);
        
        return getMergeConfig(props);

    }
    
    public static MergeConfig getClientMergeConfig() throws FileNotFoundException, IOException, ClassNotFoundException
    {                         
        return getClientMergeConfig(null);           
    }
    

    
    public static MergeConfig getMergeConfig(Properties props) throws FileNotFoundException, IOException, ClassNotFoundException
    {    
    	validateProperties(props);
    	
    	replaceSystemProperty(props);
        
        MergeConfig mergeConfig = new MergeConfig();        
    
        // 合并文件所在的根目录
        String baseDirPath = props.getProperty(MergeConfig.BASE_DIR_PROPERTY);
        mergeConfig.setBaseDir(new File(baseDirPath));
 
        // pattern of "**" by default   "ignoreCase=true;"
        String includeJarsPatterns = props.getProperty(MergeConfig.INCLUDE_JARS_PROPERTY, MergeConfig.ALL_FILE);
        mergeConfig.setIncludeJars(MergeJarUtils.string2Strings(includeJarsPatterns));
          
        // Jar 文件的排除过滤 , "ignoreCase=true;"
        String excludeJarsPatterns = props.getProperty(MergeConfig.EXCLUDE_JARS_PROPERTY,null);
        mergeConfig.setExcludeJars(MergeJarUtils.string2Strings(excludeJarsPatterns)); 
        
        // 定义目标Jar的文件名
        String targetJarPath = props.getProperty(MergeConfig.TARGET_JAR_PROPERTY, mergeConfig.getBaseDir() + File.separator + MergeConfig.DEFAULT_TARGET_JAR);      
        mergeConfig.setTargetJar(new File(targetJarPath));
        
        // If no manifest file is configured, use the default one
        String manifestPath = props.getProperty(MergeConfig.MANIFEST_FILE_PROPERTY);  
        if (manifestPath == null || manifestPath.isEmpty())
        {
            mergeConfig.setManifest(MergeConfigFactory.class.getResource(DEFAULT_MANIFEST_FILE));   
            
        }
        else
        {
            File manifestFile = new File(manifestPath);
            
            if (manifestFile == null || !manifestFile.exists())
                throw new IllegalArgumentException("Manifest file " + manifestFile + " does not exist or cannot be read.");
          
            mergeConfig.setManifest(manifestFile.toURI().toURL()); 
        }

        // The pattern of ".*" by default.
        String includeEntriesRegexs = props.getProperty(MergeConfig.INCLUDE_ENTRIES_PROPERTY, MergeConfig.REGEX_OF_ALL);
        mergeConfig.setIncludeEntries(MergeJarUtils.string2Patterns(includeEntriesRegexs));
             
        // No pattern by default.
        String excludeEntriesRegexs = props.getProperty(MergeConfig.EXCLUDE_ENTRIES_PROPERTY, null);        		
        mergeConfig.setExcludeEntries(MergeJarUtils.string2Patterns(excludeEntriesRegexs));  
        
        String mergeEntriesRegexs = props.getProperty(MergeConfig.MERGE_ENTRIES_PROPERTY);
      
        mergeConfig.setMergeEntries(MergeJarUtils.string2Patterns(mergeEntriesRegexs));

        String noAlarmDuplicateEntriesRegexs = props.getProperty(MergeConfig.NO_ALARM_DUPLICATE_ENTRIES_PROPERTY);
        mergeConfig.setNoAlarmDuplicateEntries(MergeJarUtils.string2Patterns(noAlarmDuplicateEntriesRegexs ));
		

        String alarmDuplicateEntryValue = props.getProperty(MergeConfig.ALARM_DUPLICATE_ENTRY_PROPERTY,
         		String.valueOf(true));
        mergeConfig.setAlarmDuplicateEntry(Boolean.valueOf(alarmDuplicateEntryValue));
          
        String jarEntryFiltersValue = props.getProperty(MergeConfig.JAR_ENTRY_FILTERS_PROPERTY, MergeConfig.DEFAULT_JAR_ENTRY_FILTERS);
        
        mergeConfig.setJarEntryFilters(MergeJarUtils.string2JarEntryFilters(jarEntryFiltersValue));   
        
        // 是否合并BaseDir下Patch文件夹下的补丁Jar
        String mergePatchJarValue = props.getProperty(MergeConfig.MERGE_PATCH_JAR_PROPERTY, MergeConfig.DEFAULT_MERGE_PATCH_JAR);
        mergeConfig.setMergePatchJar(Boolean.valueOf(mergePatchJarValue));  
           
        // 存放补丁文件的文件夹，默认为baseDir下patch目录
        String patchBaseDirPath = props.getProperty(MergeConfig.PATCH_BASE_DIR_PROPERTY, MergeConfig.DEFAULT_PATCH_BASE_DIR);      
        mergeConfig.setPatchBaseDir(new File(baseDirPath, patchBaseDirPath));
        
        // pattern of "**" by default
        String patchIncludeJarsPatterns = props.getProperty(MergeConfig.PATCH_INCLUDE_JARS_PROPERTY, MergeConfig.ALL_FILE);
        mergeConfig.setPatchIncludeJars(MergeJarUtils.string2Strings(patchIncludeJarsPatterns));
          
        // 补丁文件的排除过滤 
        String patchExcludeJarsPatterns = props.getProperty(MergeConfig.PATCH_EXCLUDE_JARS_PROPERTY,null);
        mergeConfig.setPatchExcludeJars(MergeJarUtils.string2Strings(patchExcludeJarsPatterns));  

        return mergeConfig;  
    }
    
    
    /**
     * 校验传入的参数是否合法
     * @param props
     * @return
     */
    @SuppressWarnings("unchecked")
    private static boolean validateProperties(Properties props) {  	
    	if(props == null) {
    		throw new IllegalArgumentException("No merge configuration found!");
    	}
    	
    	// validate requisite properties；
    	List<String> lackConfigs =  new ArrayList<String>();
    	for(String property : MergeConfig.REQUISITE_PROPERTIES) {
    		String value = props.getProperty(property);
    		if (value == null || value.isEmpty()) {
    			lackConfigs.add(property);
    		}
    	}
    	
    	if(!lackConfigs.isEmpty()) {
    		throw new IllegalArgumentException("Miss required configurations " + lackConfigs.toString());
    	}
    
    	// validate illegal properties；
    	List<String> unknownConfigs =  new ArrayList<String>();
    	
    	Enumeration<String> names = (Enumeration<String>) props.propertyNames();
    	while(names.hasMoreElements()) {
    		String name = names.nextElement();
    		boolean found = false;
    		for(String legalProperty : MergeConfig.LEGAL_PROPERTIES) {
    			if(legalProperty.equals(name)) {
    				found = true;
    				break;
    			}
    		}
    		if(!found) {
    			unknownConfigs.add(name);
    		}
    	}
    	
    	if(!unknownConfigs.isEmpty()) {
    		throw new IllegalArgumentException("Unknown configurations " + unknownConfigs.toString());
    	}   	

    	return true;
    }
    
    /**
     * 替换系统变量
     * @param props
     */
    private static void replaceSystemProperty(Properties props){
    	if(props == null) {
    		throw new IllegalArgumentException("No merge configuration found!");
    	}
    	
    	for(String property : MergeConfig.SYSTEM_PROPERTY_SUPPORT_PROPERTIES) {
    		String value = props.getProperty(property); 		
    		if(value != null) {
    			props.put(property, MergeJarUtils.replaceSystemProperty(value));
    		}
    	}
    	
    }
    
    
}
