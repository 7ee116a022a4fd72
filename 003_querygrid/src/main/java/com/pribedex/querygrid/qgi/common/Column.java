package com.pribedex.querygrid.qgi.common;

import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An object to hold column properties
 */

public class Column {

    private String name;
    /**
     * Holds the numeric type code. The field shares its name with the imported GlobalTypes class.
     */
    private int GlobalTypes;
    private int length = 0;
    private int precision = 0;
    private int scale = 0;
    private Column[] baseTypes;
    private int dimensions = 0;
    private int arraySize = 0;
    private boolean isTransform;
    /**
     * Used unless a constructor or setter overrides it.
     */
    private int defaultSize = 64000;
    private boolean unsupportedType;
    /**
     * Only some constructors create this map. The default, array and transform constructors leave
     * it null.
     */
    private Map<String,String> columnProperties;



    /**
     * Column - Default Constructor
     */
    public Column() {
    }

    /**
     * Column - Construct a column and all of its metadata
     * @param name the name of the column
     * @param GlobalTypes the GlobalTypes of the column
     * @param scale the scale of the column
     * @param precision the precision of the column
     * @param length the length of the column
     */
    public Column(String name, int GlobalTypes, int scale,
                  int precision, int length) {
        this.name = name;
        this.GlobalTypes = GlobalTypes;
        this.scale = scale;
        this.precision = precision;
        this.length = length;
        this.columnProperties = new HashMap<>();
    }


    /**
     * Column - Construct a Column with GlobalTypes as an array object
     * @param name the name of the column
     * @param GlobalType the GlobalTypes of the column
     * @param scale the scale of the column
     * @param precision the precision of the column
     * @param length the length of the column
     * @param dimensions number of dimensions of the column
     * @param baseTypes the column objects describing the base GlobalTypes of the array (if it is an array)
     */
    public Column(String name, int GlobalType, int scale, int precision, int length, int dimensions,
                  Column[] baseTypes) {
        this.name = name;
        this.GlobalTypes = GlobalType;
        this.scale = scale;
        this.precision = precision;
        this.length = length;
        this.dimensions = dimensions;
        this.baseTypes = baseTypes;
    }


    /**
     * Column - Construct an array Column with a default size and column properties
     * @param name the name of the column
     * @param GlobalType the GlobalTypes of the column
     * @param scale the scale of the column
     * @param precision the precision of the column
     * @param length the length of the column
     * @param dimensions number of dimensions of the column
     * @param defaultSize the default size of the array
     * @param baseTypes the column objects describing the base GlobalTypes of the array (if it is an array)
     * @param unsupportedType whether the column type is unsupported
     * @param columnProperties the column properties specific to the connector
     */
    public Column(String name, int GlobalType, int scale, int precision, int length, int dimensions, int defaultSize,
                  Column[] baseTypes, boolean unsupportedType, Map<String, String> columnProperties) {
        this.name = name;
        this.GlobalTypes = GlobalType;
        this.scale = scale;
        this.precision = precision;
        this.length = length;
        this.dimensions = dimensions;
        this.defaultSize = defaultSize;
        this.baseTypes = baseTypes;
        this.unsupportedType = unsupportedType;
        this.columnProperties = columnProperties;
    }


    /**
     * Column - Construct a Column with array size and transform flag
     * @param name the name of the column
     * @param GlobalType the GlobalTypes of the column
     * @param scale the scale of the column
     * @param precision the precision of the column
     * @param length the length of the column
     * @param dimensions number of dimensions of the column
     * @param baseTypes the column objects describing the base GlobalTypes of the array (if it is an array)
     * @param arraySize the size of the array
     * @param isTransform whether the column is a transform type
     */
    public Column(String name, int GlobalType, int scale, int precision, int length, int dimensions,
                  Column[] baseTypes, int arraySize, boolean isTransform) {
        this.name = name;
        this.GlobalTypes = GlobalType;
        this.scale = scale;
        this.precision = precision;
        this.length = length;
        this.baseTypes = baseTypes;
        this.arraySize = arraySize;
        this.dimensions = dimensions;
        this.isTransform = isTransform;
    }



    /**
     * Column - Construct a Column with empty column properties and GlobalTypes as Array object
     * @param name the name of the column
     * @param GlobalType the GlobalTypes of the column
     * @param scale the scale of the column
     * @param precision the precision of the column
     * @param length the length of the column
     * @param dimensions number of dimensions of the column
     * @param baseTypes the column objects describing the base GlobalTypes of the array (if it is an array)
     * @param arraySize the size of the array
     * @param isTransform whether the column is a transform type
     * @param defaultSize the default size of the array
     * @param unsupportedType whether the column type is unsupported
     */
    public Column(String name, int GlobalType, int scale, int precision, int length, int dimensions,
                  Column[] baseTypes, int arraySize, boolean isTransform, int defaultSize, boolean unsupportedType) {
        this.name = name;
        this.GlobalTypes = GlobalType;
        this.scale = scale;
        this.precision = precision;
        this.length = length;
        this.dimensions = dimensions;
        this.baseTypes = baseTypes;
        this.arraySize = arraySize;
        this.isTransform = isTransform;
        this.defaultSize = defaultSize;
        this.unsupportedType = unsupportedType;
        this.columnProperties = new HashMap<>();
    }




    /**
     * getName - gets the name of the column
     * @return String - name of the column
     */
    public String getName() {
        return name;
    }

    /**
     * getGlobalTypes - gets the GlobalTypes of the column
     * @return int - GlobalTypes of the column
     */
    public int getGlobalTypes() {
        return GlobalTypes;
    }

    /**
     * getPrecision - gets the precision of the column
     * @return int - precision of the column
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * getScale - gets the scale of the column
     * @return int - scale of the column
     */
    public int getScale() {
        return scale;
    }

    /**
     * getLength - gets the length of the column
     * @return int - length of the column
     */
    public int getLength() {
        return length;
    }

    /**
     * getDimensions - gets the number of dimensions of the column
     * @return int - number of dimensions of the column
     */
    public int getDimensions() {
        return dimensions;
    }

    /**
     * isArrayType - tells whether the type of the column is an array
     * @return boolean - true if the column is an array type, false otherwise
     */
    public boolean isArrayType() {
        // All four must hold. For example, dimensions 1 with a non-empty baseTypes but arraySize 0
        // is not an array.
        return arraySize != 0 && dimensions != 0 && baseTypes != null && baseTypes.length > 0;
    }

    /**
     * isTransform - tells whether the type of the column is a transform type
     * @return boolean - true if the column is a transform type, false otherwise
     */
    public boolean isTransform() {
        return isTransform;
    }


    /**
     * getArraySize - gets the size of the array
     * @return int - size of the array
     */
    public int getArraySize() {
        return arraySize;
    }

    /**
     * getDefaultSize - gets the default size of the array
     * @return int - default size of the array
     */
    public int getDefaultSize() {
        return defaultSize;
    }

    /**
     * getBaseTypes - gets the basetypes of the array
     * @return Column[] - basetypes of the array
     */
    public Column[] getBaseTypes() {
        // Returns the stored array itself, so changes made by the caller affect this column.
        return baseTypes;
    }

    /**
     * isUnsupportedType - tells whether the column type is unsupported
     * @return boolean - true if the column type is unsupported
     */
    public boolean isUnsupportedType() { return unsupportedType; }

    /**
     * getColumnProperties - gets the column properties specific to the connector
     * @return Map<String,String> - column properties specific to the connector
     */
    public Map<String,String> getColumnProperties() { return columnProperties; }


    @Override
    public java.lang.String toString(){
        // Omits isTransform, unsupportedType and columnProperties. baseTypes shows only when it is
        // non-null and prints each base column recursively.
        StringBuilder sb = new StringBuilder("Column{");
        sb.append("name='").append(name).append("'");
        sb.append(", GlobalTypes=").append(GlobalTypes);
        sb.append(", length=").append(length);
        sb.append(", precision=").append(precision);
        sb.append(", scale=").append(scale);
        sb.append(", arraySize=").append(arraySize);
        sb.append(", dimensions=").append(dimensions);
        sb.append(", defaultSize=").append(defaultSize);
        if (baseTypes != null) {
            sb.append(", baseTypes=").append(Arrays.toString(baseTypes));
        }
        sb.append('}');
        return sb.toString();
    }

    public void setName(String name) {
        this.name=name;
    }

    public void setGlobalTypes(int GlobalTypes) {
        this.GlobalTypes = GlobalTypes;
    }

    /**
     * Stores the enum's numeric value. A null argument throws NullPointerException.
     */
    public void setGlobalTypes(GlobalTypes GlobalTypes) {
        this.GlobalTypes = GlobalTypes.getVal();
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    public void setArraySize(int arraySize) {
        this.arraySize = arraySize;
    }

    public void setTransform(boolean transform) {
        isTransform = transform;
    }

    public void setDefaultSize(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public void setBaseTypes(Column[] baseTypes) {
        this.baseTypes = baseTypes;
    }

    public void setUnsupportedType(boolean unsupportedType) {
        this.unsupportedType = unsupportedType;
    }

    public void setColumnProperties(Map<String,String> columnProperties) {
        this.columnProperties = columnProperties;
    }




}
