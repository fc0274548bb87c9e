class RwEntry {
    final static int RW_TYPE_TEXT=0;
    final static int RW_TYPE_PASSWORD=1;
    final static int RW_TYPE_CHECKBOX=2;


    String name;
    String desc;
    boolean sameRow;
    boolean mandatory;
    String defaultVal;
    int type;

    RwEntry(String entryName, String description, boolean newRow, String defVal) {
        name=entryName;
        desc=description;
        sameRow=newRow;
        mandatory=true;
        defaultVal=defVal;
        type = RW_TYPE_TEXT;
    }

    RwEntry(String entryName, String description, boolean newRow, String defVal, boolean isMandatory) {
        name = entryName;
        desc=description;
        sameRow=newRow;
        mandatory=isMandatory;
        defaultVal =defVal;
        type = RW_TYPE_TEXT;
    }

     RwEntry(String entryName, String description, boolean newRow) {
        name = entryName;
        desc=description;
        sameRow=newRow;
        mandatory=true;
        defaultVal= null;
        type = RW_TYPE_TEXT;
     }

     RwEntry(String entryName, String description, boolean newRow, int entryType) {
        name = entryName;
        desc=description;
        sameRow=newRow;
        mandatory = false;
        defaultVal = null;
        type = entryType;
    }

     RwEntry(String entryName, String description, boolean newRow, boolean isMandatory) {
        name = entryName;
        desc=description;
        sameRow=newRow;
        mandatory=isMandatory;
        defaultVal= null;
        type = RW_TYPE_TEXT;
     }

    String getDesc() {
       if(desc==null) return(name);
       return(desc);
    }
}
