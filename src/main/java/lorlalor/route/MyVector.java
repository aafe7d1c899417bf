/*
 * Adds synchronized convenience operations to Vector that work on its own element storage under
 * the vector's lock, so they combine with Vector's built-in synchronized methods.
 */
package lorlalor.route;

import java.lang.reflect.Array;
import java.util.Vector;

public class MyVector extends Vector
{
	private static final long serialVersionUID = 1L;

	public MyVector() {}
	public MyVector(Object[] input) { add(input); }
	
	public synchronized final void add(Object[] input)
	{
		for (int at = 0; at < input.length; at++)
			this.addElement(input[at]);
	}
	
	public synchronized final void addIf(boolean good, Object news)
		{ if (good) this.add(news); }
	
	// insert alphabetically - returns index of inserted element 
	public synchronized final int insertSorted(Object ins)
	{
            // Compares toString forms and inserts before the first element whose text is equal or
            // greater, so [b, d] with c returns index 1; the list stays in order only if it
            // already was.
            String inp = ins.toString();
            int jj=0;
            for (int ii = size(); jj < ii; jj++)
                    if (inp.compareTo(elementAt(jj).toString()) <= 0)
                            break;
            insertElementAt(ins, jj);
            return jj;
	}
	
	public synchronized final int moveElement(int element, int dx)
	{
            //retuns new location for thing
            int output = element;
            int ns = size();
            // The target is clamped to the list ends, so size 5, element 3 and dx 4 give 4; an
            // out-of-range element leaves the list unchanged and returns the element index
            // unchanged.
            if (element >= 0 && element < ns && ns > 0)
            {
                output = Math.min(ns-1, Math.max(0, element+dx));
                Object ref = this.elementAt(element);
                this.removeElementAt(element);
                this.insertElementAt(ref, output);
            }
            return output;
	}
	
	// remove last element and return indicative status
	public synchronized final int pop()
	{
            // return current vector length...
            setSize(Math.max(0,size()-1));
            // An empty vector stays empty and returns 0.
            return size();
	}
	
	// generic rendering onto an array
	public synchronized final Object[] render(Object[] into)
	{		
            // into must hold at least size() slots.
            int max = size();
            for (int ii=0; ii < max; ii++)
                    into[ii] = this.elementAt(ii);
            return into;
	}
	
	public synchronized final Object[] render(Class ctype)
			{ return render((Object[])Array.newInstance(ctype,size())); }
	
	// safe methods...
	public synchronized final void safeSetElementAt(Object ob, int ptr)
	{
            // Writing past the end first grows the vector, filling any gap with null.
            if (ptr >= size()) setSize(ptr+1);
            setElementAt(ob, ptr);
	}
	
	// convert to normal string array...
	public synchronized final String[] toStrings()
	{
            // convert whole line to string
            String[] out = new String[size()];
            // Every element must be non-null, since toString is called on each one.
            for (int ii=0; ii < out.length; ii++)
                    out[ii] = this.elementAt(ii).toString();
            return out;
	}
}
