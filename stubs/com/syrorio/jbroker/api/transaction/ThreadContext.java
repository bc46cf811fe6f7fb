// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: the context
// that the transaction service keeps on each thread. The ORB starts every request that it
// dispatches to a servant with no context and puts the thread's earlier one back after the
// reply.
package com.syrorio.jbroker.api.transaction;

import java.util.LinkedList;

public class ThreadContext {
    private final ThreadLocal<Object> _context = new ThreadLocal<>();
    private final ThreadLocal<LinkedList<Object>> _saved = ThreadLocal.withInitial(LinkedList::new);

    public Object getContext() {
        return _context.get();
    }

    public void pushContext(Object context) {
        _context.set(context);
    }

    /** Called by the ORB before it dispatches a request on this thread. */
    public void enterRequest() {
        _saved.get().push(_context.get());
        _context.remove();
    }

    /** Called by the ORB after the reply of that request. */
    public void leaveRequest() {
        LinkedList<Object> saved = _saved.get();
        _context.set(saved.isEmpty() ? null : saved.pop());
    }
}
