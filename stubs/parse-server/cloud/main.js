// Cloud code of the local Parse server stand-in: what the app's code relies on the hosted
// service for. The app's callbacks are typed String, so each function answers with a String.

// Adds one to the workout's view count.
Parse.Cloud.define('addView', async (request) => {
  const workout = await new Parse.Query('Workout')
    .equalTo('workoutID', request.params.workoutID)
    .first({ useMasterKey: true });
  if (!workout) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No such workout');
  }
  workout.increment('viewCount');
  await workout.save(null, { useMasterKey: true });
  return 'ok';
});

// Stores a count that the app has recounted on the user with that userID.
function defineCount(name, field) {
  Parse.Cloud.define(name, async (request) => {
    const user = await new Parse.Query(Parse.User)
      .equalTo('userID', request.params.userID)
      .first({ useMasterKey: true });
    if (!user) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No such user');
    }
    user.set(field, request.params[field]);
    await user.save(null, { useMasterKey: true });
    return 'ok';
  });
}
defineCount('updateWorkoutCount', 'workoutCount');
defineCount('updateFollowerCount', 'followerCount');
defineCount('updateFollowingCount', 'followingCount');

// A workout's commentCount is the number of its comments.
async function recountComments(comment) {
  const workoutID = comment.get('commentWorkoutID');
  const workout = await new Parse.Query('Workout').equalTo('workoutID', workoutID).first({ useMasterKey: true });
  if (workout) {
    const count = await new Parse.Query('Comment').equalTo('commentWorkoutID', workoutID).count({ useMasterKey: true });
    workout.set('commentCount', count);
    await workout.save(null, { useMasterKey: true });
  }
}
Parse.Cloud.afterSave('Comment', (request) => recountComments(request.object));
Parse.Cloud.afterDelete('Comment', (request) => recountComments(request.object));

// On the hosted service (MongoDB) a query for an array field equal to a value matched the arrays
// that hold it; on PostgreSQL that is asked for as "contains all of [value]".
function matchArrayElements(query, fields) {
  for (const field of fields) {
    const value = query._where[field];
    if (typeof value === 'string') {
      delete query._where[field];
      query.containsAll(field, [value]);
    }
  }
}

// The app's regular expressions are Java's: \Q...\E quotes a literal and \b is a word boundary.
// PostgreSQL has no \Q...\E and says \y for a word boundary.
function toPostgresRegex(where) {
  for (const value of Object.values(where)) {
    if (Array.isArray(value)) {
      value.forEach(toPostgresRegex);
    } else if (value && typeof value.$regex === 'string') {
      value.$regex = value.$regex
        .replace(/\\Q([\s\S]*?)\\E/g, (quoted, literal) => literal.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'))
        .replace(/\\b/g, '\\y');
    }
  }
}

Parse.Cloud.beforeFind('Workout', (request) => {
  matchArrayElements(request.query, ['workoutTaggedFriends']);
  toPostgresRegex(request.query._where);
});
Parse.Cloud.beforeFind('Comment', (request) => matchArrayElements(request.query, ['taggedUsers']));
