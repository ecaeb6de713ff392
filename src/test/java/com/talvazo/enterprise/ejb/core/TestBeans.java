/*
 * Holds the beans and interfaces of the EJB jar that EjbModuleDeployerTest builds from the
 * TestBeans class files. Most beans are declared by annotation; AccountBean is declared only in
 * that test's ejb-jar.xml, and its rows live in a static map that every instance shares.
 */
package com.talvazo.enterprise.ejb.core;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Remove;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;

/**
 * The beans of the EJB jar the container tests build (its classes are TestBeans*.class).
 */
public class TestBeans {

    /**
     * A checked exception declared on Calculator.fail, so it counts as an application exception
     * without any descriptor entry.
     */
    public static class CalcException extends Exception {
        public CalcException(String message) {
            super(message);
        }
    }

    /** An application exception by ejb-jar.xml. */
    public static class LimitException extends RuntimeException {
    }

    @Remote
    public interface Calculator {
        int add(int a, int b);

        String whoAmI();

        void fail(String kind) throws CalcException;
    }

    /**
     * Stateless, so calls carry no state between them; the injected SessionContext supplies
     * whoAmI's caller principal.
     */
    @Stateless
    public static class CalculatorBean implements Calculator {
        @Resource
        private SessionContext context;

        public int add(int a, int b) {
            return a + b;
        }

        public String whoAmI() {
            return context.getCallerPrincipal().getName();
        }

        /**
         * The kind selects the exception: "app" gives the checked CalcException, "limit" the
         * descriptor-declared LimitException, and any other value, null included, an
         * IllegalStateException.
         */
        public void fail(String kind) throws CalcException {
            if ("app".equals(kind)) {
                throw new CalcException("app");
            }
            if ("limit".equals(kind)) {
                throw new LimitException();
            }
            throw new IllegalStateException("system");
        }
    }

    @Remote
    public interface Counter {
        int increment();

        void done();
    }

    /**
     * Each stateful session has its own count; the pre-increment makes the first call return 1.
     */
    @Stateful
    public static class CounterBean implements Counter {
        private int count;

        public int increment() {
            return ++count;
        }

        @Remove
        public void done() {
        }
    }

    public interface Sequence {
        int next();
    }

    /**
     * One shared instance, so value increases across all callers and lookups.
     */
    @Singleton
    public static class SequenceBean implements Sequence {
        private int value;

        public int next() {
            return ++value;
        }
    }

    public interface Greeter extends EJBObject {
        String greet() throws RemoteException;
    }

    public interface GreeterHome extends EJBHome {
        Greeter create(String name) throws CreateException, RemoteException;
    }

    /**
     * EJB 2.x stateful bean exposed through GreeterHome; ejbCreate(String) pairs with
     * GreeterHome.create(String) and stores the name that greet returns.
     */
    @Stateful
    @RemoteHome(GreeterHome.class)
    public static class GreeterBean implements SessionBean {
        private String name;

        public void ejbCreate(String name) {
            this.name = name;
        }

        public String greet() {
            return "Hello " + name;
        }

        public void setSessionContext(SessionContext ctx) {
        }

        public void ejbRemove() {
        }

        public void ejbActivate() {
        }

        public void ejbPassivate() {
        }
    }

    public interface Account extends EJBObject {
        int getBalance() throws RemoteException;
    }

    public interface AccountHome extends EJBHome {
        Account create(String id, int balance) throws CreateException, RemoteException;

        Account findByPrimaryKey(String id) throws FinderException, RemoteException;
    }

    /** A bean-managed entity over a map standing for its table; declared in ejb-jar.xml. */
    public static class AccountBean implements EntityBean {
        /**
         * Static ConcurrentHashMap from account id to balance, shared by every instance and kept
         * for the life of the JVM, so ids from one test are still present in the next.
         */
        static final Map<String, Integer> TABLE = new ConcurrentHashMap<String, Integer>();

        private EntityContext context;
        private int balance;

        /**
         * putIfAbsent inserts atomically and returns the existing value for a taken id, which
         * turns a duplicate id into a CreateException; the id is returned as the primary key.
         */
        public String ejbCreate(String id, int balance) throws CreateException {
            if (TABLE.putIfAbsent(id, balance) != null) {
                throw new CreateException("duplicate " + id);
            }
            return id;
        }

        public void ejbPostCreate(String id, int balance) {
        }

        /**
         * Answers with the given id only when TABLE has a row for it, otherwise throws
         * ObjectNotFoundException.
         */
        public String ejbFindByPrimaryKey(String id) throws FinderException {
            if (!TABLE.containsKey(id)) {
                throw new ObjectNotFoundException(id);
            }
            return id;
        }

        public int getBalance() {
            return balance;
        }

        public void setEntityContext(EntityContext ctx) {
            this.context = ctx;
        }

        public void unsetEntityContext() {
        }

        /**
         * Deletes the row of the key held by the entity context, which later finds and loads then
         * miss.
         */
        public void ejbRemove() {
            TABLE.remove(context.getPrimaryKey());
        }

        public void ejbActivate() {
        }

        public void ejbPassivate() {
        }

        /**
         * Refreshes balance from TABLE; when the row is gone it throws NoSuchEntityException, for
         * example after the entity was removed through another reference.
         */
        public void ejbLoad() {
            Integer value = TABLE.get(context.getPrimaryKey());
            if (value == null) {
                throw new NoSuchEntityException("no row " + context.getPrimaryKey());
            }
            balance = value;
        }

        /**
         * Writes the in-memory balance back under the context's key.
         */
        public void ejbStore() {
            TABLE.put((String) context.getPrimaryKey(), balance);
        }
    }
}
