/*
 * Serializable holder pairing a destination's physical name with a class name, which can be filled
 * either through the two-argument constructor or through the setters.
 */
package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;

/**
 * 消息目的地元数据
 * 
 */
public class DestinationMetaData implements Serializable
{
    private String physicalName;
    private String className;

    /**
     * Leaves both fields null; they are set afterwards through the setters.
     */
    public DestinationMetaData()
    {
    }

    public DestinationMetaData(String physicalName, String className)
    {
        this.physicalName = physicalName;
        this.className = className;
    }

    public String getPhysicalName()
    {
        return physicalName;
    }

    public void setPhysicalName(String physicalName)
    {
        this.physicalName = physicalName;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

}
