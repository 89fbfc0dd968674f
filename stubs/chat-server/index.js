// Stand-in for the app's chat server, which can't be had: a socket.io server on port 3000
// that relays each "new message" a client emits to the other clients and keeps the rooms
// that messages name, emitting the list as "rooms" ([{name, admin, num}]) to a client when
// it connects and to all clients when the list changes.
const { Server } = require('socket.io');

const io = new Server(3000);
const rooms = new Map(); // name -> { name, admin, users: Set of usernames }

function roomList() {
  return [...rooms.values()].map(r => ({ name: r.name, admin: r.admin, num: r.users.size }));
}

io.on('connection', socket => {
  socket.emit('rooms', roomList());

  socket.on('new message', data => {
    socket.broadcast.emit('new message', data);
    if (!data || typeof data.room !== 'string' || typeof data.username !== 'string') return;
    let room = rooms.get(data.room);
    if (!room) {
      room = { name: data.room, admin: data.username, users: new Set() };
      rooms.set(data.room, room);
    } else if (room.users.has(data.username)) {
      return;
    }
    room.users.add(data.username);
    io.emit('rooms', roomList());
  });
});

console.log('chat-server stand-in listening on port 3000');
