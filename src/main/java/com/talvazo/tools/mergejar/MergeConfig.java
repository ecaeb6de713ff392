package com.talvazo.tools.mergejar;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * MergeJar的配置类
 */
public class MergeConfig
{
    public static final String BASE_DIR_PROPERTY = "baseDir";

    public static final String INCLUDE_JARS_PROPERTY = "includeJars";

    public static final String EXCLUDE_JARS_PROPERTY = "excludeJars";

    public static final String TARGET_JAR_PROPERTY = "targetJar";

    public static final String MANIFEST_FILE_PROPERTY = "manifestFile";

    public static final String INCLUDE_ENTRIES_PROPERTY = "includeEntries";

    public static final String EXCLUDE_ENTRIES_PROPERTY = "excludeEntries";

    public static final String ALARM_DUPLICATE_ENTRY_PROPERTY = "alarmDuplicateEntry";

    public static final String MERGE_ENTRIES_PROPERTY = "mergeEntries";

    public static final String NO_ALARM_DUPLICATE_ENTRIES_PROPERTY = "noAlarmDuplicateEntries";

    public static final String JAR_ENTRY_FILTERS_PROPERTY = "jarEntryFilters";

    public static final String MERGE_PATCH_JAR_PROPERTY = "mergePatchJar";

    public static final String PATCH_BASE_DIR_PROPERTY = "patchBaseDir";

    public static final String PATCH_INCLUDE_JARS_PROPERTY = "patchIncludeJars";

    public static final String PATCH_EXCLUDE_JARS_PROPERTY = "patchExcludeJars";

    public static final String[] LEGAL_PROPERTIES = { BASE_DIR_PROPERTY, INCLUDE_JARS_PROPERTY, EXCLUDE_JARS_PROPERTY, TARGET_JAR_PROPERTY,
                    MANIFEST_FILE_PROPERTY, INCLUDE_ENTRIES_PROPERTY, EXCLUDE_ENTRIES_PROPERTY, MERGE_ENTRIES_PROPERTY,
                    NO_ALARM_DUPLICATE_ENTRIES_PROPERTY, ALARM_DUPLICATE_ENTRY_PROPERTY, JAR_ENTRY_FILTERS_PROPERTY, MERGE_PATCH_JAR_PROPERTY,
                    PATCH_BASE_DIR_PROPERTY, PATCH_INCLUDE_JARS_PROPERTY, PATCH_EXCLUDE_JARS_PROPERTY };

    public static final String[] REQUISITE_PROPERTIES = { BASE_DIR_PROPERTY, TARGET_JAR_PROPERTY };

    public static final String[] SYSTEM_PROPERTY_SUPPORT_PROPERTIES = { BASE_DIR_PROPERTY, TARGET_JAR_PROPERTY, MANIFEST_FILE_PROPERTY, };

    public static final String VALUE_SPLIT = ",";

    public static final String ATTRIBUTE_SPLIT = ";";

    public static final String EVALUATION_SPLIT = "=";

    public static final String REGEX_OF_ALL = ".*";

    public static final String ALL_FILE = "**";

    public static final String REGEX_IGNORE_CASE = "ignoreCase";

    public static final String DEFAULT_TARGET_JAR = "merged.jar";

    public static final String DEFAULT_JAR_ENTRY_FILTERS = JarEntryAnnotationFilter.class.getName();

    // baseDir下的目录
    public static final String DEFAULT_PATCH_BASE_DIR = "patch";

    public static final String DEFAULT_MERGE_PATCH_JAR = "true";

    // 合并jar时，合并文件所在的根目录
    private File baseDir;

    // BaseDir下需要合并的Jar的名称匹配表达式，默认为"**"，若要忽略大小写，加参数";ignoreCase=true"
    private Set<String> includeJars;

    // BaseDir下不合并的Jar的名称匹配表达式，默认为null，若要忽略大小写，加参数";ignoreCase=true"
    private Set<String> excludeJars;

    // 合并后的文件名
    private File targetJar;

    // 合并后清单中的资源清单
    private URL manifest;

    // 合并任务的包含的条目的正则表达式数组，默认为".*"
    private Set<Pattern> includeEntries;

    // 合并任务排除的条目的正则表达式数组，默认为null
    private Set<Pattern> excludeEntries;

    // 合并任务的合并的条目的正则表达式数组，默认为null
    private Set<Pattern> mergeEntries;

    // 合并任务的忽略条目的正则表达式数组，默认为null
    private Set<Pattern> noAlarmDuplicateEntries;

    // 是否报警重复条目，默认为true
    private boolean alarmDuplicateEntry;

    // 合并任务的条目过滤器，默认为JarEntryAnnotationFilter
    private List<JarEntryFilter> jarEntryFilters;
    
    // 合并的补丁文件，默认为true
    private boolean mergePatchJar;

    // 存放补丁文件的文件夹，默认为baseDir下patch目录
    private File patchBaseDir;

    // 补丁JAR中需要合并的Jar的名称匹配表达式，默认为"**"，若要忽略大小写，加参数";ignoreCase=true"
    private Set<String> patchIncludeJars;

    // 补丁JAR中不合并的Jar的名称匹配表达式，默认为null，若要忽略大小写，加参数";ignoreCase=true"
    private Set<String> patchExcludeJars;

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	public Set<String> getIncludeJars() {
		return includeJars;
	}

	public void setIncludeJars(Set<String> includeJars) {
		this.includeJars = includeJars;
	}

	public Set<String> getExcludeJars() {
		return excludeJars;
	}

	public void setExcludeJars(Set<String> excludeJars) {
		this.excludeJars = excludeJars;
	}

	public File getTargetJar() {
		return targetJar;
	}

	public void setTargetJar(File targetJar) {
		this.targetJar = targetJar;
	}

	public URL getManifest() {
		return manifest;
	}

	public void setManifest(URL manifest) {
		this.manifest = manifest;
	}

	public Set<Pattern> getIncludeEntries() {
		return includeEntries;
	}

	public void setIncludeEntries(Set<Pattern> includeEntries) {
		this.includeEntries = includeEntries;
	}

	public Set<Pattern> getExcludeEntries() {
		return excludeEntries;
	}

	public void setExcludeEntries(Set<Pattern> excludeEntries) {
		this.excludeEntries = excludeEntries;
	}

	public Set<Pattern> getMergeEntries() {
		return mergeEntries;
	}

	public void setMergeEntries(Set<Pattern> mergeEntries) {
		this.mergeEntries = mergeEntries;
	}

	public Set<Pattern> getNoAlarmDuplicateEntries() {
		return noAlarmDuplicateEntries;
	}

	public void setNoAlarmDuplicateEntries(Set<Pattern> noAlarmDuplicateEntries) {
		this.noAlarmDuplicateEntries = noAlarmDuplicateEntries;
	}

	public boolean isAlarmDuplicateEntry() {
		return alarmDuplicateEntry;
	}

	public void setAlarmDuplicateEntry(boolean alarmDuplicateEntry) {
		this.alarmDuplicateEntry = alarmDuplicateEntry;
	}

	public List<JarEntryFilter> getJarEntryFilters() {
		return jarEntryFilters;
	}

	public void setJarEntryFilters(List<JarEntryFilter> jarEntryFilters) {
		this.jarEntryFilters = jarEntryFilters;
	}

	public boolean isMergePatchJar() {
		return mergePatchJar;
	}

	public void setMergePatchJar(boolean mergePatchJar) {
		this.mergePatchJar = mergePatchJar;
	}

	public File getPatchBaseDir() {
		return patchBaseDir;
	}

	public void setPatchBaseDir(File patchBaseDir) {
		this.patchBaseDir = patchBaseDir;
	}

	public Set<String> getPatchIncludeJars() {
		return patchIncludeJars;
	}

	public void setPatchIncludeJars(Set<String> patchIncludeJars) {
		this.patchIncludeJars = patchIncludeJars;
	}

	public Set<String> getPatchExcludeJars() {
		return patchExcludeJars;
	}

	public void setPatchExcludeJars(Set<String> patchExcludeJars) {
		this.patchExcludeJars = patchExcludeJars;
	}

	@Override
	public String toString() {
		return "MergeJarConfig [baseDir=" + baseDir + ", includeJars=" + includeJars + ", excludeJars=" + excludeJars + ", targetJar=" + targetJar
				+ ", manifest=" + manifest + ", includeEntries=" + includeEntries + ", excludeEntries=" + excludeEntries + ", mergeEntries="
				+ mergeEntries + ", noAlarmDuplicateEntries=" + noAlarmDuplicateEntries + ", alarmDuplicateEntry=" + alarmDuplicateEntry
				+ ", jarEntryFilters=" + jarEntryFilters + ", mergePatchJar=" + mergePatchJar + ", patchBaseDir=" + patchBaseDir + ", patchIncludeJars="
				+ patchIncludeJars + ", patchExcludeJars=" + patchExcludeJars + "]";
	}
	
}
