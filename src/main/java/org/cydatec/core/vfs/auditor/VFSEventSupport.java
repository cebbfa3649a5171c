package org.cydatec.core.vfs.auditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cydatec.core.vfs.VFSMapEntry;

/**
 * This class provides support for VFSEvents. More specifically this class
 * manages VFSEventListeners and notifies them when an event occurs.
 * Listeners may be registered for all events or only for events of a
 * particular VFSEventType.
 */
public class VFSEventSupport{

    /**
     * Both fields are created lazily, so null means nothing has been registered. Listeners in
     * "listeners" receive every event type. "children" maps a VFSEventType to a nested
     * VFSEventSupport whose own listeners receive only that type.
     */
    private ArrayList listeners;
    private Map children;
    
    /**
     * Makes a note of a new listener
     * @param vfsel - The VFSEventListener interested in new events.
     */
    public synchronized void addVFSEventListener(VFSEventListener vfsel) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        // Duplicates are kept, so a listener added twice is notified twice per event.
        listeners.add(vfsel);
    }

    /**
     * Removes a listener from the list of listeners for this VFSEvent generator
     * @param vfsel - the listener that you want to remove
     */
    public synchronized void removeVFSEventListener(VFSEventListener vfsel) {
        if (vfsel == null || listeners == null) {
            return;
        }
        // Only the first equal occurrence is removed. Registrations of the same listener for
        // specific types are left in place.
        listeners.remove(vfsel);
    }
    
    /**
     * Returns a VFSEventListener array containing the listeners.
     * @return A VFSEventListener array containing the listeners interested in 
     * new events.
     */
    public synchronized VFSEventListener[] getVFSEventListeners() {
        List returnList = getVFSEventListenersAsList();
        return (VFSEventListener[])returnList.toArray(new VFSEventListener[returnList.size()]);
	}
    
    /**
     * returns true if the listener is in the list of VFSEventListeners for this VFSEvent generator
     * @param vfsel - the listener in question.
     * @return true if the listener is in the list of VFSEventListeners for 
     * this VFSEvent generator, false otherwise.
     */
    public synchronized boolean containsVFSEventListener(VFSEventListener vfsel) {
        List listenerList = getVFSEventListenersAsList();
        return listenerList.contains(vfsel);
    }
    
    /**
     * Returns all the VFSEventListeners registered with this object, both
     * those listening for all events and those listening for particular
     * VFSEventTypes, as a list.
     * @return all the VFSEventListeners registered with this object.
     */
    public synchronized List getVFSEventListenersAsList() {
        // The order is untyped listeners first, then each type's listeners. Types follow HashMap
        // iteration order, which is unspecified. A listener registered both untyped and for a type
        // appears twice.
        ArrayList returnList = new ArrayList();
        if (listeners != null) {
            returnList.addAll(listeners);
        }
        if(children != null) {
            Iterator iterator = children.keySet().iterator();
            while(iterator.hasNext()) {
                VFSEventType key = (VFSEventType) iterator.next();
                VFSEventSupport child = (VFSEventSupport) children.get(key);
                VFSEventListener[] childListeners = child.getVFSEventListeners();
                // Copies each type's listeners in reverse registration order.
                for(int index = childListeners.length - 1; index >= 0; index--) {
                    returnList.add(childListeners[index]);
                }
            }
        }
        return returnList;
    }

    /**
     * Makes a note of a new listener that is only interested in new events 
     * with the specified VFSEventType
     * @param eventType - The VFSEventType that the vfsel is interested in.
     * @param vfsel - The VFSEventListener interested in the new events.
     */
    public synchronized void addVFSEventListener(VFSEventType eventType, VFSEventListener vfsel) {
        if (children == null) {
            children = new HashMap();
        }

        // One child per type, created on first use. Children are never removed, even when their
        // last listener goes.
        VFSEventSupport child = (VFSEventSupport) children.get(eventType);
        if (child == null) {
            child = new VFSEventSupport();
            children.put(eventType, child);
        }
        child.addVFSEventListener(vfsel);
    }

    /**
     * Removes a listener from the list of listeners interested in a partcular 
     * VFSEventType for this VFSEvent source.
     * @param eventType - The VFSEventType that the listener is interested in.
     * @param vfsel - the listener that you want to remove
     */
    public synchronized void removeVFSEventListener(VFSEventType eventType, VFSEventListener vfsel) {
        // Affects only the registration for this type. An untyped registration of the same
        // listener stays.
        if (vfsel == null || children == null) {
            return;
        }
        VFSEventSupport child = (VFSEventSupport) children.get(eventType);
        if (child == null) {
            return;
        }

        child.removeVFSEventListener(vfsel);
    }

    /**
     * Returns a VFSEventListener array containing the listeners listening for 
     * VFSEvents of a particular VFSEventType.
     * @return A VFSEventListener array containing the listeners in interested
     * for a particular VFSEventType.
     */
    public synchronized VFSEventListener[] getVFSEventListeners(VFSEventType eventType) {
        List returnList = getVFSEventListenersAsList(eventType);
		return (VFSEventListener[])returnList.toArray(new VFSEventListener[returnList.size()]);
	}

    /**
     * returns true if the listener interested in a particular VFSEventType for 
     * this VFSEvent generator.
     * @param vfsel - the listener in question.
     * @param eventType - The VFSEventType that the listener is interested in.
     * @return true if the listener is interested in a particular VFSEventType for 
     * this VFSEvent generator, false otherwise.
     */
    public synchronized boolean containsVFSEventListener(VFSEventListener vfsel, VFSEventType eventType) {
        List listenerList = getVFSEventListenersAsList(eventType);
        return listenerList.contains(vfsel);
    }

    /**
     * Returns the list of listeners interested in a particular VFSEventType
     * @return The list of listeners interested in a particular VFSEventType.
     */
    public synchronized List getVFSEventListenersAsList(VFSEventType eventType) {
        ArrayList returnList = new ArrayList();

        // Returns type-specific listeners only. Untyped listeners are not included, although they
        // also receive events of this type.
        if (children != null) {
            VFSEventSupport support = (VFSEventSupport) children.get(eventType);
            if (support != null) {
                returnList.addAll(Arrays.asList(support.getVFSEventListeners()));
            }
        }
        return returnList;
    }

    /**
     * Lets you know if a particular event type has listeners.
     * @param eventType - class of event that you wish to check for.
     * @return true if there are listeners for all events or eventType has
     * registered listeners.
     */
    public synchronized boolean hasListeners(VFSEventType eventType) {
        // An untyped listener counts for every type. For the type, only the child's own list is
        // checked, because children created here never get children of their own.
        if (listeners != null && !listeners.isEmpty()) return true;
        if (children != null) {
            VFSEventSupport child = (VFSEventSupport) children.get(eventType);
            if (child != null && child.listeners != null) return !child.listeners.isEmpty();
        }
        return false;
    }

    /**
     * Communicates that an event has occurred. 
     * @param eventType The VFSEventType that has occured.
     * @param resourceMapping The mapping of the vfs resource affected.
     * @param success The status of the event: true==success, false==failure
     */
    public void fireVFSEvent(String principalName, VFSEventType eventType, VFSMapEntry resourceMapping, boolean success) {
        // The same mapping is passed as old and new, and both values are null.
        fireVFSEvent(principalName, eventType, resourceMapping, resourceMapping, null, null, success);
    }
    
    /**
     * Communicates that an event has occurred. 
     * @param eventType The VFSEventType that has occured.
     * @param resourceMapping The mapping of the vfs resource affected.
     * @param value The value of the attribute affected by this event, used
     * as both the old and the new value.
     * @param success The status of the event: true==success, false==failure
     */
    public void fireVFSEvent(String principalName, VFSEventType eventType, VFSMapEntry resourceMapping, Object value, boolean success) {
        fireVFSEvent(principalName, eventType, resourceMapping, resourceMapping, value, value, success);
    }

    /**
     * Communicates that an event has occurred. 
     * @param eventType The VFSEventType that has occured.
     * @param resourceMapping The mapping of the vfs resource affected.
     * @param oldValue The old value of the attribute that was modified by this 
     * event.
     * @param newValue The new value of the attribute that was modified by this 
     * event.
     * @param success The status of the event: true==success, false==failure
     */
    public void fireVFSEvent(String principalName, VFSEventType eventType, VFSMapEntry resourceMapping, Object oldValue, Object newValue, boolean success) {
        fireVFSEvent(principalName, eventType, resourceMapping, resourceMapping, oldValue, newValue, success);
    }

    /**
     * Communicates that an event has occurred. 
     * @param eventType The VFSEventType that has occured.
     * @param oldMapping The mapping of the vfs resource affected, before the 
     * event happened.
     * @param newMapping The mapping of the vfs resource affected, after the 
     * event happened.
     * @param success The status of the event: true==success, false==failure
     */
    public void fireVFSEvent(String principalName, VFSEventType eventType, VFSMapEntry oldMapping, VFSMapEntry newMapping, boolean success) {
        fireVFSEvent(principalName, eventType, oldMapping, newMapping, null, null, success);
    }


    /**
     * Communicates that an event has occurred. 
     * @param eventType The VFSEventType that has occured.
     * @param oldMapping The mapping of the vfs resource affected, before the 
     * event happened.
     * @param newMapping The mapping of the vfs resource affected, after the 
     * event happened.
     * @param oldValue The old value of the attribute that was modified by this 
     * event.
     * @param newValue The new value of the attribute that was modified by this 
     * event.
     * @param success The status of the event: true==success, false==failure
     */
    public void fireVFSEvent(String principalName, VFSEventType eventType, VFSMapEntry oldMapping, VFSMapEntry newMapping, Object oldValue, Object newValue, boolean success) {
        // The listener list is copied and the child looked up under the lock, but listeners run
        // outside it. A listener may therefore add or remove listeners on this object without a
        // ConcurrentModificationException or a deadlock. Such changes apply from the next event.
        ArrayList targets = null;
        VFSEventSupport child = null;
        synchronized (this) {
            if (listeners != null) {
                targets = (ArrayList)listeners.clone();
            }
            // With a null eventType, only untyped listeners are notified.
            if (children != null && eventType != null) {
                child = (VFSEventSupport) children.get(eventType);
            }
        }
        
        //notify the VFSEventListeners
        VFSEvent evt = new VFSEvent(principalName, eventType, oldMapping, newMapping, oldValue, newValue, success);
        if (targets != null) {
            for (int i=0; i<targets.size(); i++) {
                VFSEventListener target = (VFSEventListener)targets.get(i);
                // An exception thrown by a listener propagates to the caller and skips the
                // remaining listeners, including the type-specific ones.
                target.vfsEventFired(evt);
            }
        }
        
        // Untyped listeners are always notified before type-specific ones.
        if (child != null) {
            child.fireVFSEvent(evt);
        }
    }

    /**
     * Communicates that an event has occurred. 
     * @param evt The event itself.
     */
    public void fireVFSEvent(VFSEvent evt) {
        // The event must be non-null. The same copy-under-lock, notify-outside pattern applies
        // here.
        VFSEventType eventType = evt.getVFSEventType();
        ArrayList targets = null;
        VFSEventSupport child = null;
        synchronized (this) {
            if (listeners != null) {
                targets = (ArrayList)listeners.clone();
            }
            if (children != null && eventType != null) {
                child = (VFSEventSupport)children.get(eventType);
            }
        }
        
        //notify the VFSEventListeners
        if (targets != null) {
            for (int i=0; i<targets.size(); i++) {
                VFSEventListener target = (VFSEventListener)targets.get(i);
                target.vfsEventFired(evt);
            }
        }
        
        if (child != null) {
            child.fireVFSEvent(evt);
        }
    }
}
