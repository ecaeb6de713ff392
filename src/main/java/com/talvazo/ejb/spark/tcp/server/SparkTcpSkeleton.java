/*
 * Looks up service methods by name and invokes them reflectively, and keeps one skeleton per API
 * class for each class loader. invoke first tries the key "name__N", where N is the argument
 * count, so "find" with two arguments tries "find__2". If that key is missing it tries the plain
 * name. getSkeleton reads the cache without locking first. On a miss it rechecks under a lock, so
 * that racing callers build at most one skeleton per class and loader. clearSkeletonCache drops
 * one loader's whole map.
 */
package com.talvazo.ejb.spark.tcp.server;

import com.caucho.services.server.AbstractSkeleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class SparkTcpSkeleton extends AbstractSkeleton
{
   /**
    * Two-level cache: class loader, then API class, then skeleton. ConcurrentHashMap rejects null
    * keys, so a null loader or class makes the lookups throw NullPointerException.
    */
   private static final ConcurrentHashMap<ClassLoader, ConcurrentHashMap<Class, SparkTcpSkeleton>> skeletonsByLoader = new ConcurrentHashMap<ClassLoader, ConcurrentHashMap<Class, SparkTcpSkeleton>>();
   
   public SparkTcpSkeleton(Class apiClass)
   {
      super(apiClass);
   }

   public Object invoke(Object target, String methodName, Object[] args) throws Throwable
   {
      Method method = null;
      
      //find method with suffix: name__parameter number, null args counting as none
      method = getMethod(methodName + "__" + (args == null ? 0 : args.length));
      
      //return normal method
      if (method == null)
      {
         // Falls back to the unsuffixed name, for lookups that were not registered under the
         // "name__N" form.
         method = getMethod(methodName);
      }
      
      if (method == null)
      {
         //does not find such a method
         throw new Exception("NoSuchMethodException" + "The service has no method named: " + methodName);
      }
      
      try
      {
         return method.invoke(target, args);
      }
      catch (Throwable ex)
      {
         // Reflection wraps anything the service method throws in InvocationTargetException.
         // Unwrapping it lets the caller see the service's own exception.
         if (ex instanceof InvocationTargetException)
         {
            ex = ((InvocationTargetException) ex).getTargetException();
         }
         throw ex;
      }
   }
   
   public static SparkTcpSkeleton getSkeleton(final ClassLoader loader, Class apiClass)
   {
      ConcurrentHashMap<Class, SparkTcpSkeleton> skeletonMap = skeletonsByLoader.get(loader);
      if (skeletonMap != null)
      {
         SparkTcpSkeleton skeleton = skeletonMap.get(apiClass);
         if (skeleton != null)
         {
            return skeleton;
         }
         else
         {
            // Recheck under the per-loader map's lock. Two threads can miss at the same time, and
            // without this each would build and store its own skeleton.
            synchronized (skeletonMap)
            {
               skeleton = skeletonMap.get(apiClass);
               if (skeleton == null)
               {
                  skeleton = new SparkTcpSkeleton(apiClass);
                  skeletonMap.put(apiClass, skeleton);
               }
               return skeleton;
            }
         }
      }
      
      // First use of a loader. The global lock ensures only one map is created and published for
      // that loader.
      synchronized (skeletonsByLoader)
      {
         skeletonMap = skeletonsByLoader.get(loader);
         SparkTcpSkeleton skeleton = null;
         
         if (skeletonMap == null)
         {
            skeletonMap = new ConcurrentHashMap<Class, SparkTcpSkeleton>();
            skeleton = new SparkTcpSkeleton(apiClass);
            skeletonMap.put(apiClass, skeleton);
            skeletonsByLoader.put(loader, skeletonMap);
            return skeleton;
         }
         else
         {
            skeleton = skeletonMap.get(apiClass);
            if (skeleton != null)
            {
               return skeleton;
            }
            else
            {
               synchronized (skeletonMap)
               {
                  skeleton = skeletonMap.get(apiClass);
                  if (skeleton == null)
                  {
                     skeleton = new SparkTcpSkeleton(apiClass);
                     skeletonMap.put(apiClass, skeleton);
                  }
                  return skeleton;
               }
            }
         }
      }
   }
   
   /**
    * Removes the loader's map under the global lock, then empties it. Any caller still holding
    * that map reference sees no entries afterwards.
    */
   public static void clearSkeletonCache(final ClassLoader loader)
   {
      ConcurrentHashMap<Class, SparkTcpSkeleton> skeletonMap = skeletonsByLoader.get(loader);
      if (skeletonMap != null)
      {
         synchronized (skeletonsByLoader)
         {
            skeletonsByLoader.remove(loader);
         }
         skeletonMap.clear();
      }
   }
   
}
