package com.fasterxml.jackson.dataformat.smile;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.json.DupDetector;

/**
 * Extension of {@link JsonStreamContext}, which implements
 * core methods needed, and also exposes
 * more complete API to generator implementation classes.
 */
public final class SmileWriteContext
   extends JsonStreamContext
{
    // // // Configuration

    /**
     * Parent context for this context; null for root context.
     */
    protected final SmileWriteContext _parent;

    // // // Optional duplicate detection

    protected DupDetector _dups;

    /*
    //----------------------------------------------------------------------
    // Simple instance reuse slot, used ONLY for managing child contexts,
    // but NOT the root context.
    //----------------------------------------------------------------------
     */

    protected SmileWriteContext _childToRecycle;

    /*
    /**********************************************************************
    /* Output state
    /**********************************************************************
     */

    /**
     * Name of the field of which value is to be written; only
     * used for OBJECT contexts
     */
    protected String _currentName;

    /**
     * Marker used to indicate that we just wrote a name, and
     * now expect a value to write
     */
    protected boolean _gotFieldId;
    
    /*
    /**********************************************************************
    /* Life-cycle (construction, re-initialization)
    /**********************************************************************
     */

    protected Object _currentValue;
    
    /**
     * The index starts at -1 so that the first writeValue() call makes it 0.
     */
    protected SmileWriteContext(int type, SmileWriteContext parent, DupDetector dups,
            Object currValue)
    {
        _type = type;
        _parent = parent;
        _dups = dups;
        _index = -1;
        _currentValue = currValue;
    }

    /**
     * Recycled children come through here, so every piece of per-entry state must go back to its
     * initial value. _currentName is left in place, but getCurrentName() hides it once _gotFieldId
     * is false.
     */
    private SmileWriteContext reset(int type, Object currValue) {
        _type = type;
        _index = -1;
        _gotFieldId = false;
        _currentValue = currValue;
        if (_dups != null) {
            _dups.reset();
        }
        return this;
    }

    public static SmileWriteContext createRootContext(DupDetector dd) {
        return new SmileWriteContext(TYPE_ROOT, null, dd, null);
    }

    /**
     * Each context caches a single child and hands back the same instance every time. A child
     * returned earlier must no longer be in use once a sibling is opened at the same depth.
     */
    public SmileWriteContext createChildArrayContext(Object currValue) {
        SmileWriteContext ctxt = _childToRecycle;
        if (ctxt == null) {
            // The child duplicate detector is made only when the child is first created. On reuse,
            // reset() clears that detector instead.
            _childToRecycle = ctxt = new SmileWriteContext(TYPE_ARRAY, this,
                    (_dups == null) ? null : _dups.child(), currValue);
        } else {
            ctxt.reset(TYPE_ARRAY, currValue);
        }
        return ctxt;
    }

    /**
     * Same recycling rule as createChildArrayContext(), and the array and object children share
     * the same slot.
     */
    public SmileWriteContext createChildObjectContext(Object currValue) {
        SmileWriteContext ctxt = _childToRecycle;
        if (ctxt == null) {
            _childToRecycle = ctxt = new SmileWriteContext(TYPE_OBJECT, this,
                    (_dups == null) ? null : _dups.child(), currValue);
        } else {
            ctxt.reset(TYPE_OBJECT, currValue);
        }
        return ctxt;
    }
    
    /*
    /**********************************************************************
    /* Extended API
    /**********************************************************************
     */

    public final SmileWriteContext getParent() { return _parent; }

    /**
     * A name is reported only between writing it and writing its value. After the value is written
     * this returns null.
     */
    @Override
    public final String getCurrentName() { return _gotFieldId ? _currentName : null; }
    
    /*
    /**********************************************************************
    /* State changes
    /**********************************************************************
     */

    public boolean writeFieldName(String name)
        throws JsonProcessingException
    {
        // Names are accepted only inside an object, and never twice in a row without a value in
        // between.
        if ((_type != TYPE_OBJECT) || _gotFieldId) { // nope, not good here
            return false;
        }
        _gotFieldId = true;
        _currentName = name;
        if (_dups != null) { _checkDup(_dups, name); }
        return true;
    }

    private final void _checkDup(DupDetector dd, String name)
        throws JsonProcessingException
    {
        // The generator is attached to the exception only when the detector's source is a
        // JsonGenerator. Otherwise null is passed.
        if (dd.isDup(name)) {
            Object src = dd.getSource();
            throw new JsonGenerationException("Duplicate field '"+name+"'",
                    (src instanceof JsonGenerator) ? ((JsonGenerator) src) : null);
        }
    }

    /**
     * In an object, a value must follow a name, and writing it clears the flag for the next name.
     * In arrays and at the root it only advances the index.
     */
    public boolean writeValue() {
        if (_type == TYPE_OBJECT) {
            if (!_gotFieldId) { // nope, not good here
                return false;
            }
            _gotFieldId = false;
        }
        ++_index;
        return true;
    }
}
