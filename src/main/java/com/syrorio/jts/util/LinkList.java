/*
 * Singly linked list in which the object the caller holds is a head node: its _next points to the
 * first element node, _last to the tail, and _size counts the elements, while each element is
 * itself a LinkList holding one _value. Every insertion goes through addAfter, which keeps _last
 * and _size on the head in step. add and put insert at the front. Lookups walk from the head, by
 * equals for get(Object) or by position for get(int).
 */
package com.syrorio.jts.util;

public class LinkList {
  private int _size;
  private Object _value;
  private LinkList _next;
  private LinkList _last;

  public LinkList () {
    this(null);
  }

  public LinkList (Object obj) {
    this(obj, null);
  }

  private LinkList (Object obj, LinkList next) {
    _value = obj;
    _next = next;
    _last = next;
    _size = 0;
  }

  public int size () {
    return _size;
  }

  /**
   * Always invoked on the head, so _size and _last change on the head even when here is an inner
   * node; a node inserted after the old tail becomes the new tail.
   */
  private LinkList addAfter (LinkList here, LinkList there) {
    if (here._next == null)
      _last = there;

    there._next = here._next;
    here._next = there;
    _size++;

    return there;
  }

  /**
   * Compares nodes by reference, so victim must be an element node, such as one reached through
   * next(), not a stored value; when the tail is removed, _last moves back to the node before it.
   */
  public void remove (Object victim) {
    LinkList hold = null;

    hold = _next;
    if (hold == victim) {
      _next = _next._next;
      hold = _next;
      _size--;
    } else {
      while ((hold != null) && (hold._next != victim)) {
        hold = hold._next;
      }
      if (hold != null) {
        hold._next = hold._next._next;
        _size--;
      }
    }

    if (_last == victim)
      _last = hold;
  }

  /**
   * Unlinks the first element and returns its value, or null when the list is empty. _last is
   * cleared when that element was also the tail.
   */
  public Object removeFirst () {
    LinkList retval;

    retval = _next;
    if (retval != null) {
      _next = retval._next;
      _size--;
    }
    if (_last == retval)
      _last = null;
    return retval == null ? null : retval.value();
  }

  public Object put (Object val) {
    return addAfter(this, new LinkList(val)).value();
  }

  public Object add (Object val) {
    return addAfter(this, new LinkList(val)).value();
  }

  public Object add (int idx, Object val) throws IndexOutOfBoundsException {
    LinkList hold;

    if ((idx < 0) || (idx > _size))
      throw new IndexOutOfBoundsException();

    // Walks idx nodes from the head, so idx 0 inserts at the front and idx equal to size() appends
    // after the tail.
    for (hold = this; idx > 0; idx-- )
      hold = hold.next();

    return addAfter(hold, new LinkList(val)).value();
  }

  public Object addLast (Object val) {
    return addAfter(_last == null ? this : _last, new LinkList(val)).value();
  }

  private LinkList find (Object key) {
    LinkList retval;

    if (key == null)
      return null;

    retval = _next;
    while (retval != null) {
      if (retval.value().equals(key)) {
        return retval;
      }
      retval = retval.next();
    }

    return null;
  }

  public Object get (Object key) {
    LinkList hold = find(key);

    if (hold != null)
      return hold.value();
    else
      return null;
  }

  public Object get (int idx) {
    LinkList hold;

    if ((idx < 0) || (idx >= _size))
      throw new IndexOutOfBoundsException();

    for (hold = next(); idx > 0; idx--)
      hold = hold.next();

    return hold.value();
  }

  public Object value () {
    return _value;
  }

  public LinkList next () {
    return _next;
  }

  public Object[] toArray () {
    Object[] retval = new Object[_size];
    LinkList hold = _next;

    for (int i = 0; i < _size; i++) {
      retval[i] = hold.value();
      hold = hold.next();
    }

    return retval;
  }

  /**
   * Writes size() values into the given array without checking its length, so the array must have
   * at least that many slots.
   */
  public Object[] toArray (Object[] retval) {
    LinkList hold = _next;

    for (int i = 0; i < _size; i++) {
      retval[i] = hold.value();
      hold = hold.next();
    }

    return retval;
  }
}
