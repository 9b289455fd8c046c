package com.lorletix.ovrmonitormetricsservice.bluetooth;

/**
 * Objects that write themselves into a SerializationBuffer. The buffer stores no field tags or
 * lengths, so a reader must read fields in exactly the order writeToSerializationBuffer wrote
 * them.
 */
public interface Serializable {

  /**
   * Creates instances of a Serializable class from a SerializationBuffer.
   */
  public interface Creator<T> {
    /**
     * Create a new instance of the Serializable class, instantiating it from the given buffer whose
     * data had previously been written by Serializable.writeToSerializationBuffer().
     */
    public T createFromSerializationBuffer(SerializationBuffer buffer);

    /**
     * Create a new array of the Serializable class.
     */
    public T[] newArray(int size);
  }

  /**
   * Specialization of {@link Creator} that allows you to receive the ClassLoader the object
   * is being created in.
   */
  public interface ClassLoaderCreator<T> extends Creator<T> {

    /**
     * Create a new instance of the Serializable class, instantiating it from the given buffer whose
     * data had previously been written by Serializable.writeToSerializationBuffer() and using the
     * given ClassLoader.
     */
    public T createFromSerializationBuffer(SerializationBuffer buffer, ClassLoader loader);
  }

  /**
   * Flatten this object in to a SerializationBuffer.
   */
  void writeToSerializationBuffer(SerializationBuffer buffer);
}
