/*
 * Converts PieceCell objects to and from JSON with Gson through a custom adapter for the cell
 * type. Each call builds a fresh Gson whose adapter is bound to the class given for the data map's
 * values, so JSON must be read with the same class it was written with. The adapter writes device,
 * color, tag and value as plain fields and stores the data map as a nested JSON string under
 * mDatasCache. Reading rebuilds that map through a HashMap<String, cls> type made at runtime.
 */
package com.mitara.handinhand.piece.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.mitara.handinhand.piece.model.PieceCell;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public class PieceCellTranslateUtil{

    public static PieceCell from(String data, Class<?> cls) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(PieceCell.class,new PieceCellAdapt<>(cls));
        // A malformed string makes the adapter return null rather than throw.
        return builder.create().fromJson(data, PieceCell.class);
    }

    public static String toJson(PieceCell cell, Class<?> cls){
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(PieceCell.class,new PieceCellAdapt<>(cls));
        return builder.create().toJson(cell);
    }

    static private class PieceCellAdapt<T> extends TypeAdapter<PieceCell<T>>{

        /**
         * Value class of the data map, kept because T is erased at runtime and read needs it.
         */
        private Class<T> mClazz;

        public PieceCellAdapt(Class<T> clazz) {
            this.mClazz = clazz;

        }

        @Override
        public PieceCell<T> read(JsonReader reader) {
            PieceCell<T> cell = new PieceCell<T>();
            try {
                reader.beginObject();
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    switch(name){
                        case "mDevice":
                            cell.setDevice(reader.nextInt());
                            break;
                        case "mColor":
                            cell.setColor(reader.nextInt());
                            break;
                        case "mTag":
                            cell.setTag(reader.nextString());
                            break;
                        case "mValue":
                            cell.setValue(reader.nextString());
                            break;
                        case "mDatasCache":
                            // the data map is stored as a nested JSON string
                            String json = reader.nextString();
                            // Builds HashMap<String, mClazz> at runtime, e.g. HashMap<String,
                            // Layout> for layout cells, so Gson creates values of that class.
                            ParameterizedTypeImpl type = new ParameterizedTypeImpl(HashMap.class,new Class[]{String.class,mClazz});
                            cell.setDatas((HashMap<String, T>) new GsonBuilder().enableComplexMapKeySerialization().create().
                                    fromJson(json, type));
                            break;
                    }
                }
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
                // Any read error gives null, never a partly filled cell.
                return null;
            }
            return cell;
        }

        @Override
        public void write(JsonWriter writer, PieceCell<T> cell) {
            try {
                writer.beginObject();
                writer.name("mDevice").value(cell.getDevice());
                writer.name("mColor").value(cell.getColor());
                writer.name("mTag").value(cell.getTag());
                writer.name("mValue").value(cell.getValue());
                // The map is turned into its own JSON string and written as a string value, which
                // read parses back with a second Gson.
                String json = new Gson().toJson(cell.getDatas(),new TypeToken<HashMap<String,T>>(){}.getType());
                writer.name("mDatasCache").value(json);
                writer.endObject();
            }catch (Exception e){

            }
        }
    }

    static public class ParameterizedTypeImpl implements ParameterizedType {
        private final Class raw;
        private final Type[] args;

        public ParameterizedTypeImpl(Class raw, Type[] args) {
            this.raw = raw;
            // A null argument array becomes empty, so getActualTypeArguments never returns null;
            // the owner type is always null.
            this.args = args != null ? args : new Type[0];
        }

        public Type[] getActualTypeArguments() {
            return this.args;
        }

        public Type getRawType() {
            return this.raw;
        }

        public Type getOwnerType() {
            return null;
        }
    }
}
