package kd.bos.dataentity;

public class TypesContainer {
    /**
     * A new instance of the class, made through its no-argument constructor.
     */
    public static <T> T createInstance(Class<T> cls) throws ReflectiveOperationException {
        return cls.getDeclaredConstructor().newInstance();
    }
}
