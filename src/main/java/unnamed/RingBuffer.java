/*
 * Fixed-capacity FIFO queue over an Object array. offer writes at writePos and poll reads at
 * readPos, each wrapping around, and both throw when the queue is full or empty. get and
 * iterateNext read relative to readPos, the oldest entry.
 */
package unnamed;

public final class RingBuffer
{

	public RingBuffer(final int cap)
	{
		if(cap < 1)
			throw new RuntimeException();
		buffer = new Object[cap];
	}

	/**
	 * The given array is taken as already full: size equals its length and both positions are 0,
	 * so polling starts at index 0.
	 */
	public RingBuffer(final Object buf[])
	{
		if(buf == null)
		{
			throw new RuntimeException();
		} else
		{
			buffer = buf;
			size = buf.length;
			return;
		}
	}

	public final void offer(final Object o)
	{
		final int newWPos = (writePos + 1) % buffer.length;
		if(size < buffer.length)
		{
			buffer[writePos] = o;
			writePos = newWPos;
			size++;
		} else
		{
			throw new RuntimeException();
		}
	}

	public final Object poll()
	{
		final int newRPos = (readPos + 1) % buffer.length;
		if(size > 0)
		{
			final Object val = buffer[readPos];
			// The slot is nulled so that the queue no longer holds the object.
			buffer[readPos] = null;
			readPos = newRPos;
			size--;
			return val;
		} else
		{
			throw new RuntimeException();
		}
	}

	public final Object get(final int i)
	{
		return buffer[(i + readPos) % buffer.length];
	}

	public final void clear()
	{
		while(size > 0) 
			poll();
		writePos = readPos = iterPos = size = 0;
	}

	/**
	 * Cycles through the live entries and wraps after the last one: with size 3 it returns offsets
	 * 0, 1, 2 and then 0 again.
	 */
	public final Object iterateNext()
	{
		final Object r = buffer[(readPos + iterPos) % buffer.length];
		iterPos = (iterPos + 1) % buffer.length;
		if(iterPos > size - 1)
			iterPos = 0;
		return r;
	}

	private Object buffer[];
	private int writePos;
	private int readPos;
	private int iterPos;
	public int size;
}
