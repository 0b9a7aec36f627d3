public abstract class ResourceLoader2
{
    private static String[] names;
    private static IbsImage[] images;
    private static int[] refCounts;
    
    public static final IbsImage loadImage(final String s) throws Exception {
        for (int i = 0; i < 50; ++i) {
            if (ResourceLoader2.names[i] != null && ResourceLoader2.names[i].equals(s)) {
                ++ResourceLoader2.refCounts[i];
                return ResourceLoader2.images[i];
            }
        }
        int freeSlot = -1;
        for (int j = 0; j < 50; ++j) {
            if (ResourceLoader2.names[j] == null) {
                freeSlot = j;
                break;
            }
        }
        if (freeSlot == -1) {
            System.out.println("IMPOSIBLE CARGAR IMAGEN. LIBRERÍA LLENA!!!!!!");
            return null;
        }
        ResourceLoader2.images[freeSlot] = new IbsImage(s);
        ResourceLoader2.names[freeSlot] = s;
        ++ResourceLoader2.refCounts[freeSlot];
        return ResourceLoader2.images[freeSlot];
    }
    
    public static final void releaseImage(final IbsImage ibsImage) {
        for (int i = 0; i < 50; ++i) {
            if (ResourceLoader2.images[i] == ibsImage && --ResourceLoader2.refCounts[i] == 0) {
                ResourceLoader2.images[i] = null;
                ResourceLoader2.names[i] = null;
            }
        }
    }
    
    public static final void clearAll() {
        for (int i = 0; i < 50; ++i) {
            ResourceLoader2.images[i] = null;
            ResourceLoader2.names[i] = null;
            ResourceLoader2.refCounts[i] = 0;
        }
    }
    
    static {
        ResourceLoader2.names = new String[50];
        ResourceLoader2.images = new IbsImage[50];
        ResourceLoader2.refCounts = new int[50];
    }
}
