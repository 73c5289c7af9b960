/*
 * Carries remote-control calls between the gallery and a display device over thrift, without a
 * separate struct class for each method. Client.call packs a method's arguments into a Values
 * struct, sends it with sendBase and reads the reply's field 0 into another Values. On the serving
 * side, Processor looks up a Call by message name; the Call reads the arguments into a Values,
 * invokes the handler and writes the return value back the same way. Values encodes both sides
 * from field ids and Java kinds, so each Client method and its Call must use the same name,
 * argument order and kinds.
 */
package com.amazon.photos.services;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift service between the gallery and the device that shows its photos. Each call is a message
 * named after the method; its arguments travel as the struct "method_args" with field ids from 1 in
 * parameter order, and its return value as field 0 of "method_result".
 */
public class PhotoService {

    /**
     * Implemented by Client on the calling side and by the handler that Processor dispatches to on
     * the serving side.
     */
    public interface Iface {
        public void nextPhoto() throws TException;

        public void prevPhoto() throws TException;

        public boolean addPhoto(AddPhoto photo) throws TException;

        public void playVideo() throws TException;

        public void pauseVideo() throws TException;

        public void seek(int position) throws TException;

        public void startSlideshow() throws TException;

        public void stopSlideshow() throws TException;

        public void setRepeatActive(boolean active) throws TException;

        public void sendUrl(String deviceUUID, Collection collection, int index, MediaType mediaType, String filePath) throws TException;

        public AddPhoto getMostRecentAddPhoto() throws TException;

        public int getMaxDisplayImageSize() throws TException;

        public boolean heartbeat(String deviceUUID) throws TException;

        public void onConnect(String deviceUUID) throws TException;

        public void disconnect(String deviceUUID) throws TException;

        public PhotoUrl getUrl(String deviceUUID, int photoIndex) throws TException;

        public void quit() throws TException;
    }

    /**
     * Each method is one blocking request and reply, made through call over the protocols given at
     * construction.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Builds Clients for code that takes a TServiceClientFactory, either from one protocol
         * used both ways or from separate input and output protocols.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            public Client getClient(TProtocol prot) {
                return new Client(prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        public Client(TProtocol prot) {
            // Calls are written to, and replies read from, the same protocol.
            super(prot, prot);
        }

        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        /**
         * Sends the call and waits for its reply. A void call's result has no field; a struct
         * result the other side left unset comes back as null.
         */
        private Object call(String method, Class<?> resultKind, Object... args) throws TException {
            // Argument fields start at id 1, which is what the Call's getEmptyArgsInstance
            // expects, and take their kinds from the runtime classes: seek(5) boxes 5 to Integer,
            // so field 1 goes out as an I32.
            sendBase(method, new Values(method + "_args", (short) 1, kinds(args)).set(args));
            // A void call reads into a Values with no kinds, so any field in the reply is skipped;
            // otherwise field 0 is decoded as resultKind.
            Values result = resultKind == null ? new Values(method + "_result", (short) 0) : new Values(method + "_result", (short) 0, resultKind);
            // Blocks until the reply to this call arrives and decodes it into result; an error
            // reply from the server surfaces here as a TApplicationException.
            receiveBase(result, method);
            // An unset Boolean or Integer result would break the caller's unboxing, so it becomes
            // MISSING_RESULT instead; a struct result such as PhotoUrl may stay null, because the
            // Processor leaves a null return off the wire.
            if (resultKind != null && result.values[0] == null && !TBase.class.isAssignableFrom(resultKind)) {
                throw new TApplicationException(TApplicationException.MISSING_RESULT, method + " failed: unknown result");
            }
            return resultKind == null ? null : result.values[0];
        }

        /**
         * A null argument gets Object.class, which typeOf maps to STRUCT; that kind never reaches
         * the wire, because write leaves null values out.
         */
        private static Class<?>[] kinds(Object[] args) {
            Class<?>[] kinds = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                kinds[i] = args[i] == null ? Object.class : args[i].getClass();
            }
            return kinds;
        }

        public void nextPhoto() throws TException {
            call("nextPhoto", null);
        }

        public void prevPhoto() throws TException {
            call("prevPhoto", null);
        }

        public boolean addPhoto(AddPhoto photo) throws TException {
            // The cast never meets null here, because call throws for an unset Boolean result.
            return (Boolean) call("addPhoto", Boolean.class, photo);
        }

        public void playVideo() throws TException {
            call("playVideo", null);
        }

        public void pauseVideo() throws TException {
            call("pauseVideo", null);
        }

        public void seek(int position) throws TException {
            call("seek", null, position);
        }

        public void startSlideshow() throws TException {
            call("startSlideshow", null);
        }

        public void stopSlideshow() throws TException {
            call("stopSlideshow", null);
        }

        public void setRepeatActive(boolean active) throws TException {
            call("setRepeatActive", null, active);
        }

        /**
         * The argument order fixes the field ids (deviceUUID 1, collection 2, index 3, mediaType
         * 4, filePath 5), and these must match the argKinds of the sendUrl Call.
         */
        public void sendUrl(String deviceUUID, Collection collection, int index, MediaType mediaType, String filePath) throws TException {
            call("sendUrl", null, deviceUUID, collection, index, mediaType, filePath);
        }

        public AddPhoto getMostRecentAddPhoto() throws TException {
            return (AddPhoto) call("getMostRecentAddPhoto", AddPhoto.class);
        }

        public int getMaxDisplayImageSize() throws TException {
            return (Integer) call("getMaxDisplayImageSize", Integer.class);
        }

        public boolean heartbeat(String deviceUUID) throws TException {
            return (Boolean) call("heartbeat", Boolean.class, deviceUUID);
        }

        public void onConnect(String deviceUUID) throws TException {
            call("onConnect", null, deviceUUID);
        }

        public void disconnect(String deviceUUID) throws TException {
            call("disconnect", null, deviceUUID);
        }

        public PhotoUrl getUrl(String deviceUUID, int photoIndex) throws TException {
            // Returns null when the handler returned no PhotoUrl, since struct results are not
            // checked for presence.
            return (PhotoUrl) call("getUrl", PhotoUrl.class, deviceUUID, photoIndex);
        }

        public void quit() throws TException {
            call("quit", null);
        }
    }

    /**
     * Serves calls for one handler: TBaseProcessor reads each message's name, picks the Call
     * registered under it, and lets that Call read the arguments, run the handler and write the
     * reply.
     */
    public static class Processor<I extends Iface> extends TBaseProcessor<I> implements TProcessor {
        public Processor(I iface) {
            super(iface, getProcessMap());
        }

        /**
         * Builds a new map for each Processor. Each entry's resultKind and argKinds must mirror
         * what Client.call sends under the same name; otherwise mismatched fields are skipped and
         * reach the handler as null, 0 or false.
         */
        private static <I extends Iface> Map<String, ProcessFunction<I, ? extends TBase>> getProcessMap() {
            Map<String, ProcessFunction<I, ? extends TBase>> processMap = new HashMap<String, ProcessFunction<I, ? extends TBase>>();
            put(processMap, new Call<I>("nextPhoto") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.nextPhoto();
                    return null;
                }
            });
            put(processMap, new Call<I>("prevPhoto") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.prevPhoto();
                    return null;
                }
            });
            // Field 1 is read as an AddPhoto struct, and the handler's boolean is boxed and
            // written back as field 0.
            put(processMap, new Call<I>("addPhoto", Boolean.class, AddPhoto.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    return iface.addPhoto((AddPhoto) args[0]);
                }
            });
            put(processMap, new Call<I>("playVideo") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.playVideo();
                    return null;
                }
            });
            put(processMap, new Call<I>("pauseVideo") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.pauseVideo();
                    return null;
                }
            });
            put(processMap, new Call<I>("seek", null, Integer.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    // A seek with no position field reaches the handler as position 0.
                    iface.seek(intValue(args[0]));
                    return null;
                }
            });
            put(processMap, new Call<I>("startSlideshow") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.startSlideshow();
                    return null;
                }
            });
            put(processMap, new Call<I>("stopSlideshow") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.stopSlideshow();
                    return null;
                }
            });
            put(processMap, new Call<I>("setRepeatActive", null, Boolean.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    // A missing or mismatched flag is passed on as false.
                    iface.setRepeatActive(args[0] != null && (Boolean) args[0]);
                    return null;
                }
            });
            put(processMap, new Call<I>("sendUrl", null, String.class, Collection.class, Integer.class, MediaType.class, String.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    // A mediaType with a wire value that findByValue does not know arrives as
                    // null, as does an unset deviceUUID, collection or filePath.
                    iface.sendUrl((String) args[0], (Collection) args[1], intValue(args[2]), (MediaType) args[3], (String) args[4]);
                    return null;
                }
            });
            put(processMap, new Call<I>("getMostRecentAddPhoto", AddPhoto.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    // A null AddPhoto from the handler stays unset in the reply, and the Client
                    // hands back null.
                    return iface.getMostRecentAddPhoto();
                }
            });
            put(processMap, new Call<I>("getMaxDisplayImageSize", Integer.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    // The int is boxed to Integer, the kind this entry declares, so write sends it
                    // as an I32.
                    return iface.getMaxDisplayImageSize();
                }
            });
            put(processMap, new Call<I>("heartbeat", Boolean.class, String.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    return iface.heartbeat((String) args[0]);
                }
            });
            put(processMap, new Call<I>("onConnect", null, String.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.onConnect((String) args[0]);
                    return null;
                }
            });
            put(processMap, new Call<I>("disconnect", null, String.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.disconnect((String) args[0]);
                    return null;
                }
            });
            put(processMap, new Call<I>("getUrl", PhotoUrl.class, String.class, Integer.class) {
                Object invoke(I iface, Object[] args) throws TException {
                    return iface.getUrl((String) args[0], intValue(args[1]));
                }
            });
            put(processMap, new Call<I>("quit") {
                Object invoke(I iface, Object[] args) throws TException {
                    iface.quit();
                    return null;
                }
            });
            return processMap;
        }

        private static <I extends Iface> void put(Map<String, ProcessFunction<I, ? extends TBase>> processMap, Call<I> call) {
            // Keyed by getMethodName, so a second Call with the same name would replace the first.
            processMap.put(call.getMethodName(), call);
        }

        /**
         * An i32 argument the caller left off the wire reads as 0, as in a generated struct.
         */
        private static int intValue(Object arg) {
            return arg == null ? 0 : (Integer) arg;
        }

        /**
         * One method of the service: reads its arguments, calls the handler and writes its result.
         */
        private abstract static class Call<I extends Iface> extends ProcessFunction<I, Values> {
            /**
             * Null for a void method, whose reply then holds no field.
             */
            private final Class<?> resultKind;
            /**
             * Kinds of the argument fields in parameter order, starting at field id 1.
             */
            private final Class<?>[] argKinds;

            Call(String methodName) {
                this(methodName, null);
            }

            Call(String methodName, Class<?> resultKind, Class<?>... argKinds) {
                super(methodName);
                this.resultKind = resultKind;
                this.argKinds = argKinds;
            }

            abstract Object invoke(I iface, Object[] args) throws TException;

            protected boolean isOneway() {
                // Every method is answered with a reply, which Client.call waits for in
                // receiveBase.
                return false;
            }

            public Values getEmptyArgsInstance() {
                // Gives a new empty struct for each request; the incoming arguments are read into
                // it before getResult runs.
                return new Values(getMethodName() + "_args", (short) 1, argKinds);
            }

            public TBase getResult(I iface, Values args) throws TException {
                // args.values holds the decoded arguments in parameter order, with null for any
                // field that was missing, mismatched or an unknown MediaType.
                Object success = invoke(iface, args.values);
                if (resultKind == null) {
                    // A void method's reply carries just the stop field, whatever invoke returned.
                    return new Values(getMethodName() + "_result", (short) 0);
                }
                // set puts the handler's return value in field 0; a null struct stays unset and is
                // not written.
                return new Values(getMethodName() + "_result", (short) 0, resultKind).set(success);
            }
        }
    }

    /**
     * The arguments or the result of one call as a thrift struct: values[i] is field firstId + i,
     * of the Java type kinds[i] (Boolean, Integer, String, MediaType or a struct). A null value
     * counts as unset and is left off the wire; unknown ids, and fields whose type doesn't match,
     * are skipped.
     */
    static final class Values implements Serializable, TBase {
        private final TStruct struct;
        /**
         * This is 1 for arguments and 0 for a result; a field's id minus firstId is its index in
         * kinds and values.
         */
        private final short firstId;
        private final Class<?>[] kinds;
        /**
         * Package-visible so Client.call and Call.getResult can read and fill the fields directly;
         * its length always equals kinds.length.
         */
        final Object[] values;

        Values(String name, short firstId, Class<?>... kinds) {
            this.struct = new TStruct(name);
            this.firstId = firstId;
            this.kinds = kinds;
            this.values = new Object[kinds.length];
        }

        Values set(Object... values) {
            // Fills the first slots in order; more values than kinds makes arraycopy throw, and
            // fewer values leave the rest null and so unset.
            System.arraycopy(values, 0, this.values, 0, values.length);
            return this;
        }

        private static byte typeOf(Class<?> kind) {
            // MediaType travels as an I32 of its getValue; any kind not listed, such as AddPhoto
            // or Object.class, maps to STRUCT.
            if (kind == Boolean.class) {
                return TType.BOOL;
            } else if (kind == Integer.class || kind == MediaType.class) {
                return TType.I32;
            } else if (kind == String.class) {
                return TType.STRING;
            }
            return TType.STRUCT;
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            for (TField field = iprot.readFieldBegin(); field.type != TType.STOP; field = iprot.readFieldBegin()) {
                // For sendUrl arguments, field 4 arriving as I32 gives i = 4 - 1 = 3, whose kind
                // MediaType also maps to I32, so the field is read.
                int i = field.id - firstId;
                if (i >= 0 && i < kinds.length && field.type == typeOf(kinds[i])) {
                    values[i] = readValue(iprot, kinds[i]);
                } else {
                    // Skipping consumes the field's bytes, so the next readFieldBegin starts at
                    // the following field instead of partway through this one.
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        private static Object readValue(TProtocol iprot, Class<?> kind) throws TException {
            switch (typeOf(kind)) {
                case TType.BOOL:
                    return iprot.readBool();
                case TType.STRING:
                    return iprot.readString();
                case TType.I32:
                    int value = iprot.readI32();
                    // An i32 that is no known MediaType becomes null, so the field reads as unset.
                    return kind == MediaType.class ? MediaType.findByValue(value) : value;
                default:
                    try {
                        // Struct kinds need an accessible no-arg constructor; reflection failures
                        // are rethrown as TException.
                        TBase struct = (TBase) kind.newInstance();
                        struct.read(iprot);
                        return struct;
                    } catch (InstantiationException e) {
                        throw new TException(e);
                    } catch (IllegalAccessException e) {
                        throw new TException(e);
                    }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(struct);
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                // Null means unset: the field is left off the wire and the reader's slot stays
                // null.
                if (value == null) {
                    continue;
                }
                // The type comes from kinds and the bytes from the value's own class, and the two
                // agree when the values set match their kinds; the name stays empty because the id
                // and type identify the field.
                oprot.writeFieldBegin(new TField("", typeOf(kinds[i]), (short) (firstId + i)));
                if (value instanceof Boolean) {
                    oprot.writeBool((Boolean) value);
                } else if (value instanceof Integer) {
                    oprot.writeI32((Integer) value);
                } else if (value instanceof MediaType) {
                    oprot.writeI32(((MediaType) value).getValue());
                } else if (value instanceof String) {
                    oprot.writeString((String) value);
                } else {
                    ((TBase) value).write(oprot);
                }
                oprot.writeFieldEnd();
            }
            // The stop field ends the struct; read loops on readFieldBegin until it sees it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        public int compareTo(Object o) {
            throw new UnsupportedOperationException();
        }

        public TFieldIdEnum fieldForId(int fieldId) {
            throw new UnsupportedOperationException();
        }

        public boolean isSet(TFieldIdEnum field) {
            throw new UnsupportedOperationException();
        }

        public Object getFieldValue(TFieldIdEnum field) {
            throw new UnsupportedOperationException();
        }

        public void setFieldValue(TFieldIdEnum field, Object value) {
            throw new UnsupportedOperationException();
        }

        public TBase deepCopy() {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }
    }
}
