// Stand-in for the Fire OS user manager (amazon.os): the "user" system service of a Fire device,
// the platform's UserManager with the household's profile questions. A profile is a child when
// its USER_ROLE setting is CHILD (see com.amazon.android.os.MultipleProfileHelper).
package amazon.os;

import android.content.Context;
import android.os.IUserManager;
import android.os.ServiceManager;
import android.os.UserManager;

import com.amazon.android.os.MultipleProfileHelper;

public class AmazonUserManager extends UserManager {

    private final Context context;

    public AmazonUserManager(final Context context) {
        super(context, IUserManager.Stub.asInterface(ServiceManager.getService(Context.USER_SERVICE)));
        this.context = context;
    }

    public boolean isUserAChild(final int userId) {
        return "CHILD".equals(MultipleProfileHelper.getStringForProfile(context.getContentResolver(), "USER_ROLE", userId));
    }

    public String getUserNameForUser(final Integer userId) {
        return MultipleProfileHelper.getUserName(context, userId);
    }
}
