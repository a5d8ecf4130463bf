/*
 * Carries an LBB failure to the WrapperException base class as a message, a numeric message id, an
 * optional cause and zero to nine extra argument objects. Each constructor only forwards its
 * parameters to a superclass constructor in the same order, and adds no state of its own. The
 * overloads form two families: one takes a Throwable cause after the message id, and the other
 * omits it and passes null as the cause. Callers pick an overload by how many arguments they have;
 * for example, three arguments and a cause use the arg1..arg3 form with the Throwable.
 */
package com.hp.mw.as.lbb;

import com.hp.mw.common.lang.WrapperException;

public class LBBException extends WrapperException {
    /**
     * Base form with a cause and no extra arguments. The throwable is handed on unchanged, so
     * passing null here makes the same superclass call as the two-parameter constructor below.
     */
    public LBBException(String message, int messageid, Throwable throwable) {
        super(message, messageid, throwable);
    }

    /**
     * Each further overload adds one argument position. Arguments reach the superclass as arg1,
     * arg2 and so on in the order given, so swapping them changes what the superclass receives.
     */
    public LBBException(String message, int messageid, Throwable throwable, Object arg1) {
        super(message, messageid, throwable, arg1);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2) {
        super(message, messageid, throwable, arg1, arg2);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3) {
        super(message, messageid, throwable, arg1, arg2, arg3);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3,
            Object arg4) {
        super(message, messageid, throwable, arg1, arg2, arg3, arg4);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5) {
        super(message, messageid, throwable, arg1, arg2, arg3, arg4, arg5);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6) {
        super(message, messageid, throwable, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6, Object arg7) {
        super(message, messageid, throwable, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        super(message, messageid, throwable, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /**
     * Largest cause-carrying form, with nine arguments. No constructor takes a tenth argument.
     */
    public LBBException(String message, int messageid, Throwable throwable, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
        super(message, messageid, throwable, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }
    
    /**
     * From here on, the cause parameter is dropped and the literal null is passed to the
     * superclass in its place.
     */
    public LBBException(String message, int messageid) {
        super(message, messageid, null);
    }

    /**
     * For example, new LBBException(msg, id, a) reaches the superclass as (msg, id, null, a). This
     * is the same call the cause form makes when its throwable is null.
     */
    public LBBException(String message, int messageid, Object arg1) {
        super(message, messageid, null, arg1);
    }

    public LBBException(String message, int messageid,  Object arg1, Object arg2) {
        super(message, messageid, null, arg1, arg2);
    }

    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3) {
        super(message, messageid, null, arg1, arg2, arg3);
    }

    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3,
            Object arg4) {
        super(message, messageid, null, arg1, arg2, arg3, arg4);
    }

    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5) {
        super(message, messageid, null, arg1, arg2, arg3, arg4, arg5);
    }

    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6) {
        super(message, messageid, null, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6, Object arg7) {
        super(message, messageid, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        super(message, messageid, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /**
     * Cause-less counterpart of the nine-argument form. Both families stop at nine arguments.
     */
    public LBBException(String message, int messageid, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
        super(message, messageid, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /**
     * The CLASS element is this class' absolute name.
     */
    public static final String CLASS = LBBException.class.getName();

}
