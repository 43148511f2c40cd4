/**
 * Growable array of non-null objects: add appends and grows the backing array by growthPercent
 * when full, and toArray copies the first size elements out. add, toArray and grow each return
 * early, or with null, unless addGuard equals guardValues[18].
 */
public final class ObjectList {
    // dynamic array with growth percentage
    private Object[] elements;
    private int growthPercent;
    public int size;

    // guard values
    public static int addGuard = 0xAEC4;
    public static int spareGuard19 = 0x5FD8;

    public ObjectList() {
        this(10, 75);
    }

    public ObjectList(int capacity, int growthPercent) {
        this.elements = new Object[capacity];
        this.growthPercent = growthPercent;
    }

    // appends an element, growing the array if necessary
    public final void add(Object item) {
        if (addGuard != SplashCanvas.guardValues[18]) return;
        if (item == null)
            throw new IllegalArgumentException("ArrayList cannot contain null.");
        if (this.size >= this.elements.length) grow();
        this.elements[this.size++] = item;
    }

    // copies all elements into the given array
    public final Object[] toArray(Object[] dest) {
        if (addGuard != SplashCanvas.guardValues[18]) return null;
        // dest must hold at least size elements or arraycopy throws.
        System.arraycopy(this.elements, 0, dest, 0, this.size);
        return dest;
    }

    // increases capacity by the growth percentage
    private void grow() {
        if (addGuard != SplashCanvas.guardValues[18]) return;
        int capacity = this.elements.length;
        // With the defaults, capacity 10 at 75 percent grows to 10 + 750 / 100 = 17.
        int newCapacity = capacity + (capacity * this.growthPercent / 100);
        // Integer division can leave capacity unchanged (1 at 75 percent gives 1 + 0), so one slot
        // is forced.
        if (newCapacity == capacity) newCapacity++;
        Object[] newElements = new Object[newCapacity];
        System.arraycopy(this.elements, 0, newElements, 0, this.size);
        this.elements = newElements;
    }
}
